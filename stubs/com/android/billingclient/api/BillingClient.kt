// Stand-in for Play Billing (com.android.billingclient.api), which is not served: a billing service is
// not rebuilt. The connection succeeds; the store has no product and no purchase (unpaid), unless a
// test's own call to reportPurchase adds one. Callbacks arrive on the main thread, as from the library.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object ProductType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Play Billing turns on support for pending purchases here, while this stub only returns
         * the builder.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener).also { latest = it }
    }

    fun startConnection(listener: BillingClientStateListener) {
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), emptyList()) }
    }

    /**
     * Play Billing shows the purchase screen and answers OK when it opens, while this stub never
     * shows one and always answers ITEM_UNAVAILABLE.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = purchases.toList()
        post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        purchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    companion object {
        private fun post(callback: () -> Unit) = Handler(Looper.getMainLooper()).post(callback)
        private var latest: BillingClient? = null

        /** What the store holds for this user: nothing, unless a test reports a purchase. */
        val purchases = mutableListOf<Purchase>()

        /**
         * The context is ignored here, while Play Billing uses it to reach the billing service.
         */
        fun newBuilder(context: Context) = Builder()

        /** For tests only: the store reports a purchase to the latest client's listener. */
        fun reportPurchase(purchase: Purchase) {
            purchases += purchase
            val listener = latest?.listener ?: return
            post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase)) }
        }
    }
}

class BillingResult(val responseCode: Int) {
    override fun toString() = "BillingResult($responseCode)"
}

class Purchase(val purchaseToken: String, val purchaseState: Int, var isAcknowledged: Boolean = false) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}

class ProductDetails private constructor()

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

// The store has no product, so the parameters of a query or a flow are not kept.
class QueryProductDetailsParams private constructor() {
    class Product private constructor() {
        class Builder internal constructor() {
            fun setProductId(productId: String) = this

            fun setProductType(productType: String) = this

            fun build() = Product()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductList(productList: List<Product>) = this

        fun build() = QueryProductDetailsParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this

        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder internal constructor() {
            fun setProductDetails(productDetails: ProductDetails) = this

            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this

        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
