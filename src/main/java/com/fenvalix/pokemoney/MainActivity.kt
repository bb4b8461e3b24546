/*
 * Main screen of the app. It lists the stored cards with their total in the toolbar, imports data
 * from a launch intent or a picked file, shares an export, switches the sort order, filters the
 * list through a search field and runs the Play Billing in-app purchase of the premium product.
 * onCreate creates `storage` and `handler`, which onResume, refreshCards and the menu handlers
 * then rely on. onResume rebuilds the list and, for non-pro users only, creates and connects
 * `billingClient`. Purchases arrive through `purchasesUpdatedListener` or the owned-purchases
 * query and are all passed to handlePurchase.
 */
package com.fenvalix.pokemoney

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvalix.pokemoney.server.SyncWorker
import com.fenvalix.pokemoney.service.Rating

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating to MainScope means a bare `launch` starts on the main thread; blocking storage and
 * stream work is moved to Dispatchers.IO with withContext.
 */
class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, CoroutineScope by MainScope() {
    /**
     * Shared list, cleared and refilled in onResume and refreshCards and handed to each new
     * CardAdapter; its size at menu creation decides whether search is offered.
     */
    val cards = mutableListOf<String>()

    lateinit var adapter: CardAdapter

    private var filePicker: ActivityResultLauncher<String>? = null

    lateinit var storage: Storage

    /**
     * Built while the activity object is constructed, before onCreate runs; onCreate and
     * refreshCards later call its onCreate and onStart.
     */
    val rating : Rating = Rating(this)

    /**
     * Assigned in onCreate; the `?.` calls in refreshCards skip the delayed title updates while it
     * is still null.
     */
    var handler : Handler? = null

    /**
     * Kept from onCreateOptionsMenu so the sort action can swap the icon without searching the
     * menu again.
     */
    var sortItem : MenuItem? = null

    /**
     * Acts only on PURCHASED purchases, so pending ones change nothing. An unacknowledged purchase
     * is acknowledged, and the activity is recreated in the callback. The pro flag is set whether
     * or not the purchase was already acknowledged.
     */
    suspend fun handlePurchase(purchase: Purchase) {
        Log.i(TAG, "Purchase " + purchase.purchaseToken + " " + purchase.isAcknowledged + " ")
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                // The call returns before the acknowledgement completes, so the pro flag below is
                // set without waiting for the callback's result.
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
                    Log.i(TAG, "Acknowledged " + it)
                    recreate()
                }
            }
            // Callers run this on Dispatchers.IO, so the settings write is switched back to the
            // main thread.
            withContext(Dispatchers.Main) {
                Settings.setPro(this@MainActivity, true)
            }
        }
    }

    /**
     * Reloads the cards from storage in natural String order. An empty result shows the tutorial
     * view and sets the title to "0 €". Otherwise a new layout manager and adapter are built on
     * every call, and the old toolbar title is compared with the new total.
     */
    fun refreshCards() {
        Log.i(TAG, "Refresh")
        cards.clear()
        cards.addAll(storage.getAllCards().sorted())
        val listView = findViewById<RecyclerView>(R.id.list)
        val hint = findViewById<View>(R.id.tutorial)
        if (cards.isEmpty()) {
            hint.visibility = View.VISIBLE
            listView.visibility = View.GONE
            supportActionBar?.title = "0 €"
        } else {
            hint.visibility = View.GONE
            listView.visibility = View.VISIBLE
            listView.layoutManager = LinearLayoutManager(this)
            adapter = CardAdapter(this, cards)
            listView.adapter = adapter
            val totalAsFloat = storage.getTotal()
            val total = formatPrice(totalAsFloat)
            Log.i(TAG, "Total " + total + " " + supportActionBar?.title)
            // The side effects run only when the toolbar already had a title that is not the app
            // name and differs from the new total, so only after the total changes. A refresh that
            // produces the same formatted total triggers nothing. Example: the old title differs
            // and the total is 40, so coinFlip runs and, since 40 > 30, rating.onStart runs as
            // well.
            if ((supportActionBar?.title?.length ?: 0) > 0 && supportActionBar?.title != "PoKeMoNey" && supportActionBar?.title != total) {
                PriceActivity.coinFlip(this)
                if (totalAsFloat > 30f) {
                    rating.onStart()
                }
            }
            supportActionBar?.title = total
            findViewById<CollapsingToolbarLayout>(R.id.ctoolbar).title = total
            // The total is written again after one second and after two seconds, so any other
            // title set in between is replaced by the total.
            handler?.postDelayed({
                supportActionBar?.title = total
            }, 1000)
            handler?.postDelayed({
                supportActionBar?.title = total
            }, 2000)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread.
        handler = Handler()

        setContentView(R.layout.activity_main)
        storage = Storage(this)

        // Non-pro users with a total above 350 get the premium dialog; everyone else goes straight
        // to CardActivity. Example: for a total of 500, "free" opens the card screen because 500 <
        // 750; for a total of 800 it only shows the toast.
        findViewById<View>(R.id.fab).setOnClickListener { view ->

            if (!Settings.isPro(this) && (storage.getTotal() ?: 0f) > 350f) {
                MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.premium)
                        .setMessage(R.string.premium_purchase)
                        .setPositiveButton(R.string.premium) { dialog, which ->
                            val purchase = purchaseFlow()
                            // purchaseFlow returns true for any user who is not pro, which is the
                            // case in this branch. The card screen therefore opens here only if
                            // pro status changed in the meantime.
                            if (!purchase) {
                                startActivity(Intent(this, CardActivity::class.java))
                            }
                        }.setNegativeButton(R.string.free) { dialog, which ->
                            if ((storage.getTotal() ?: 0f) < 750) {
                                startActivity(Intent(this, CardActivity::class.java))
                            } else {
                                Toast.makeText(this, R.string.premium_purchase, Toast.LENGTH_LONG).show()
                            }
                        }.show()
            } else {
                startActivity(Intent(this, CardActivity::class.java))
            }
        }
        // The spinner is stopped right after the synchronous reload.
        findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener {
            refreshCards()
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        }


        // Data attached to the launch intent is imported on IO. An IOException is only logged, and
        // restart runs even after a failure or a null stream. The restarted activity gets an
        // Intent with no data, so the import does not repeat.
        intent?.data?.let {
            Log.i(TAG, "Import uri " + it)
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        val input = contentResolver.openInputStream(it) ?: return@withContext
                        storage.importFromInputStream(input)
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error", e)
                }
                withContext(Dispatchers.Main) {
                    restart()
                }
            }
        }
        // AndroidX requires result launchers to be registered before the activity is started, so
        // the registration is done here. The call from openFilePicker is then a no-op.
        registerFilePicker()

        rating.onCreate()

        // Uses KEEP, so an existing daily "sync" job keeps its schedule each time onCreate runs.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SyncWorker::class.java, 1, TimeUnit.DAYS).build())

    }

    /**
     * Returns true as soon as the product query has been requested for a non-pro user. The actual
     * outcome arrives later in the query callback and purchasesUpdatedListener. If `billingClient`
     * is still null, nothing is requested but true is still returned.
     */
    fun purchaseFlow(): Boolean {
        val isPro = Settings.isPro(this)
        Log.i(TAG, "purchase flow " + isPro)
        if (!isPro) {
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                            listOf(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId("pokemoney.premium")
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()))
                    .build()

            billingClient?.queryProductDetailsAsync(queryProductDetailsParams
            ) { billingResult, productDetailsList ->
                Log.i(TAG, "purchase flow details " + productDetailsList.size + " result " + billingResult.responseCode)
                // process returned productDetailsList
                if (productDetailsList.isNotEmpty()) {
                    // Only the first product of the returned list is offered; an empty list
                    // launches nothing.
                    val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList.first())
                                    .build()
                    )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                    // Launch the billing flow
                    val billingResult = billingClient?.launchBillingFlow(this, billingFlowParams)
                    Log.i(TAG, "Launch flow result " + billingResult)
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Finishes this instance and starts a fresh one, so onCreate and onResume run again on the
     * newly imported data.
     */
    fun restart() {
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * The action bar is set before refreshCards reads and writes its title. Pro users never create
     * a billing client. Everyone else gets a new client on every resume, which queries owned
     * in-app purchases after a successful connection.
     */
    override fun onResume() {
        super.onResume()
        cards.clear()
        cards.addAll(storage.getAllCards().sorted())
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        refreshCards()
        if (!Settings.isPro(this)) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build()
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                        billingClient?.queryPurchasesAsync(queryPurchasesParams
                        ) { billingResult, purchases ->
                            if (billingResult.responseCode == 0) {
                                launch {
                                    withContext(Dispatchers.IO) {
                                        purchases.forEach {
                                            handlePurchase(it)
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

                // Disconnects are ignored; the next onResume builds and connects a new client.
                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Property initializers run during construction, so this listener exists before onResume
     * passes it to the builder. OK and ITEM_ALREADY_OWNED are both treated as success, and each
     * purchase gets its own coroutine.
     */
    private val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                Log.i(TAG, "Purchase update " + billingResult + " ")
                if ((billingResult.responseCode == 0 || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) && purchases != null) {
                    purchases.forEach {
                        launch {
                            withContext(Dispatchers.IO) {
                                handlePurchase(it)
                            }
                        }
                    }
                }
            }

    /**
     * Remains null for pro users and until the first onResume, so its `?.` calls elsewhere do
     * nothing then.
     */
    private var billingClient: BillingClient? = null

    /**
     * The search item is shown only when more than 8 cards are loaded. By then refreshCards has
     * assigned the lateinit `adapter`, because it does so whenever the list is not empty. Both
     * submit and every text change feed the adapter's filter.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val item = menu.findItem(R.id.action_search)
        sortItem = menu.findItem(R.id.action_sort)
        // The icon shows the sort order currently stored in Settings.
        sortItem?.setIcon(if (Settings.getSortOrder(this) == SORT_AZ) R.drawable.ic_sort_by_alpha_24 else R.drawable.ic_sort_price_24)
        Log.i(TAG, "Sort:  " + sortItem + " " + Settings.getSortOrder(this))
        if (cards.size > 8) {
            item.isVisible = true
            (item.actionView as SearchView?)?.maxWidth = getDip(this, 120)
            (item.actionView as SearchView?)?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    adapter.filter.filter(query)
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    adapter.filter.filter(newText)
                    return true
                }
            })
        } else {
            item.isVisible = false
        }
        return true
    }

    /**
     * The null check keeps the launcher from being registered more than once.
     */
    fun registerFilePicker() {
        if (filePicker == null) {
            filePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> onPickFile(uri) }
        }
    }

    fun openFilePicker() {
        registerFilePicker()
        filePicker?.launch("application/*")
    }

    /**
     * The stream is opened on the main thread, read on IO and closed by `use`. restart runs only
     * when the stream could be opened, and an IOException is only logged.
     */
    fun onPickFile(uri: Uri?) {
        if (uri != null) {
            Log.i(TAG, "Import from file " + uri)
            launch {
                try {
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        withContext(Dispatchers.IO) {
                            storage.importFromInputStream(inputStream)
                        }
                        withContext(Dispatchers.Main) {
                            restart()
                        }
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Error", e)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when (item.itemId) {
            // Uses its own Storage instance. It writes the export and then grants read access on
            // its URI to every package that resolves for the chooser before showing it.
            R.id.action_export -> {
                val storage = Storage(this)
                launch {
                    storage.exportToFile(this@MainActivity, "export")
                    withContext(Dispatchers.Main) {
                        val uri = storage.getUriForExportFile(this@MainActivity, "export")
                        val shareIntent = ShareCompat.IntentBuilder(this@MainActivity)
                                .setStream(uri)
                                .setType("text/plain")
                                .intent
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        val chooserIntent = Intent.createChooser(shareIntent, getString(R.string.action_share))
                        val resInfoList = packageManager.queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        startActivity(chooserIntent)
                    }
                }
                true
            }
            R.id.action_import -> {
                openFilePicker()
                true
            }
            R.id.action_sort -> {
                Log.i(TAG, "Sort:  click " + sortItem + " " + Settings.getSortOrder(this))
                // Toggles between SORT_AZ and SORT_PRICE. recreate then rebuilds the activity, so
                // onResume reloads the list and the menu is inflated again.
                Settings.setSortOrder(this, if (Settings.getSortOrder(this) == SORT_AZ) SORT_PRICE else SORT_AZ)
                sortItem?.setIcon(if (Settings.getSortOrder(this) == SORT_AZ) R.drawable.ic_sort_by_alpha_24 else R.drawable.ic_sort_price_24)
                recreate()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
