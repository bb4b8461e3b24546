/*
 * Shows a card's price page in a WebView and lets the user save the card to Storage. onStart
 * builds a card or search URL from the intent's Card, and each finished page's HTML goes to
 * loadPrice, which parses a ServerResult, shows the price and, with a trade card, the difference,
 * then updates any stored copy. A FAB tap later reads serverResult and the WebView's URL to add
 * the card, remove a traded card and return to MainActivity.
 */
package com.fenvalix.pokemoney

import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.fenvalix.pokemoney.domain.Card
import com.fenvalix.pokemoney.server.ServerResult
import com.fenvalix.pokemoney.server.ServerService

import java.net.URLEncoder
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PriceActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback, CoroutineScope {

    /**
     * Holds the last URL the client loaded itself instead of leaving it to the WebView.
     */
    private var resultUrl : String? = null
    /**
     * Written by loadPrice once a page is parsed; while still null, a FAB tap stores the card with
     * price 0 and no image.
     */
    internal var serverResult: ServerResult? = null
    private val mainScope = MainScope()
    /**
     * Defaults to add until onStart reads the intent; it picks the FAB label, the coin sound and
     * whether a zero price difference is shown.
     */
    var mode  = EXTRA_CARD_MODE_ADD
    /**
     * Backed by mainScope, so each launch here runs on the main thread and stops when onDestroy
     * cancels it.
     */
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price)

        findViewById<View>(R.id.close).setOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        val web = findViewById<WebView>(R.id.web)
        // Back from the background the page stays where the user left it.
        if (web.url != null) return

        Log.i(TAG, "Card " + intent.getSerializableExtra(EXTRA_CARD));
        mode = intent.getStringExtra(EXTRA_CARD_MODE) ?: EXTRA_CARD_MODE_ADD;

        // Without a card extra the layout shows but no page loads and the FAB gets no listener.
        if (intent.hasExtra(EXTRA_CARD)) {
            val card = intent.getSerializableExtra(EXTRA_CARD) as Card
            val tradeCard = if (intent.hasExtra(EXTRA_TRADE_CARD)) intent.getSerializableExtra(EXTRA_TRADE_CARD) as Card else null
            // A known id opens the card page directly; otherwise a gallery search uses the name
            // plus any non-blank code, e.g. name "Foo Bar" and code "12/34" give
            // searchString=Foo+Bar+12%2F34.
            val url = if (card.id.isNotEmpty() ) {
                getServerLocaleUrl(Locale.getDefault(), SERVER_CARD_PREFIX) + card.id
            }else  {
                getServerLocaleUrl(Locale.getDefault(), SERVER_SEARCH_PREFIX) + "?searchString=" + URLEncoder.encode(card.name) + (if (card.code?.trim()?.isNotEmpty() == true) "+" + URLEncoder.encode(card.code) else "") + "&mode=gallery"
            }

            Log.i(TAG, "Url " + url)
            web.initAll()
            web.webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    Log.e(TAG, "WebView error " + error)
                    view?.loadErrorPage()
                }

                // Search pages are left to the WebView and hide the FAB, and loadPrice ignores
                // them too; any other link is loaded here and recorded in resultUrl.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.i(TAG, "Url load override " + url)
                    return if (url.startsWith(getServerLocaleUrl(Locale.getDefault(), SERVER_SEARCH_PREFIX))) {
                        findViewById<View>(R.id.fab).visibility = View.GONE
                        super.shouldOverrideUrlLoading(view, url)
                    } else {
                        view.loadUrl(url)
                        resultUrl = url
                        true
                    }
                }

                // Each finished page's HTML is priced against the trade card's price, or 0 when
                // there is none so no comparison shows; the scripts then widen the main column and
                // scroll to the breadcrumb.
                override fun onPageFinished(view: WebView, url: String) {
                    web.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();") { s ->
                        if (s != null) {
                            this@PriceActivity.loadPrice(url, tradeCard?.price ?: 0f, s)
                        }
                        web.runScript(
                            "document.querySelector('.col-8').style.flexBasis = '100%';",
                            "document.querySelector('.col-8').style.maxWidth = '100%';",
                            "document.querySelector('.breadcrumb').scrollIntoView();",
                            "document.body.style.background = 'transparent';"
                        )
                    }
                }
            }
            Log.i(TAG, "Url load " + url)
            if (web.isNetworkAvailable(this)) {
                web.loadUrl(url)
            } else {
                web.loadErrorPage()
            }
            val fab = findViewById<View>(R.id.fab)
            // The card id is the current URL minus the card prefix, e.g. prefix + "abc" gives
            // "abc"; a URL without that prefix is used whole.
            fab.setOnClickListener {
                Log.i(TAG, "FAB " + web.url);
                web.url?.let { pageUrl ->
                    val id = pageUrl.removePrefix(getServerLocaleUrl(
                        Locale.getDefault(),
                        SERVER_CARD_PREFIX
                    ))
                    val storage = Storage(applicationContext)
                    storage.addCard(
                        Card(
                            id,
                            card.name,
                            card.code,
                            serverResult?.price ?: 0f,
                            System.currentTimeMillis(),
                            imageUrl = serverResult?.imageUrl
                        )
                    )
                    // A trade replaces the given card: the new one is added first, then the old
                    // one removed by id.
                    if (tradeCard != null) {
                        storage.removeCard(tradeCard.id)
                    }
                    if (mode != EXTRA_CARD_MODE_DETAIL) {
                        Log.i(TAG, "Play coin");
                        coinFlip(this@PriceActivity)
                    }
                    // CLEAR_TOP returns to an existing MainActivity and drops the screens above it
                    // instead of stacking a new one.
                    val intent = Intent(this@PriceActivity, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                }
            }
            // The label changes only with a trade card: trade mode gets the trade icon and text,
            // any other mode a check and OK.
            if (tradeCard != null) {
                if (mode == EXTRA_CARD_MODE_TRADE) {
                    val button = fab as MaterialButton
                    button.icon = ContextCompat.getDrawable(this, R.drawable.ic_trade_24)
                    button.text = getString(R.string.action_trade_card)
                } else {
                    val button = fab as MaterialButton
                    button.icon = ContextCompat.getDrawable(this, R.drawable.ic_check_24)
                    button.text = getString(R.string.action_ok)
                }
            }
        }
    }

    /**
     * Search pages return at once; for a card page the price comes from the given HTML, or from
     * ServerService.getCard when html is null, and the UI updates run only if a result with a
     * price exists.
     */
    fun loadPrice(url: String, comparePrice: Float, html: String?) {

        val link = !url.startsWith(getServerLocaleUrl(Locale.getDefault(), SERVER_SEARCH_PREFIX))

        val storage = Storage(this@PriceActivity)

        if (!link) return
        launch {

            if (html != null) {
                serverResult = ServerService.getPriceFromHtml(url, html)
            } else {
                serverResult = ServerService.getInstance(this@PriceActivity).getCard(url)
            }

            withContext(Dispatchers.Main) {
                val result = this@PriceActivity.serverResult ?: return@withContext
                val price = result.price ?: return@withContext
                findViewById<View>(R.id.price_parent).show()
                val priceView = findViewById<TextView>(R.id.price)
                priceView.text = formatPrice(price)
                priceView.visibility = View.VISIBLE
                priceView.startAnimation(AnimationUtils.loadAnimation(priceView.context, R.anim.attention))

                // The stored card for this URL gets the fresh price and timestamp, and an image
                // only if it had none; it is saved only when Storage already holds its id, so no
                // new card is created here.
                val scanCard = storage.getCardByUrl(url)
                    scanCard.price = price
                scanCard.timestamp = System.currentTimeMillis()

                if (scanCard.imageUrl == null || scanCard.imageUrl?.isEmpty() == true) {
                    scanCard.imageUrl =  this@PriceActivity.serverResult?.imageUrl
                }

                if (storage.hasCard(scanCard.id)) {
                    storage.saveCard(scanCard)
                }

                // Example: price 12.5 against 10 gives +2.5 in the positive colour with the up
                // icon; a diff of 0 uses the positive colour and flat icon, and in detail mode is
                // not shown.
                if (comparePrice > 0f) {
                    val priceCompare = findViewById<TextView>(R.id.price_compare)
                    val diffValue = price - comparePrice
                    if (mode != EXTRA_CARD_MODE_DETAIL || diffValue != 0f) {
                        Log.i(TAG, "Trade card DIFF " + diffValue + " My " + comparePrice + " Your " + price)
                        priceCompare.text = formatPricePlus(diffValue)
                        priceCompare.setTextColor(color( priceCompare.context, if (diffValue >= 0) R.color.positive else R.color.negative))
                        val drawableStart: Int = if (diffValue > 0) R.drawable.ic_trending_up_24 else if (diffValue == 0f) R.drawable.ic_trending_flat_24 else R.drawable.ic_trending_down_24
                        priceCompare.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableStart, 0,0,0)
                        priceCompare.visibility = View.VISIBLE
                        priceCompare.startAnimation(AnimationUtils.loadAnimation(priceCompare.context, R.anim.fly_in))
                    }
                }

                findViewById<View>(R.id.fab).let { fab ->
                    fab.show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any price load still running so it cannot touch views after the
        // activity is gone.
        mainScope.cancel()
    }

    /**
     * Back steps through the WebView history first and leaves the activity only when there is
     * none.
     */
    override fun onBackPressed() {
        Log.i(TAG, "Back");
        val web = findViewById<WebView>(R.id.web)
        if (web != null) {
            Log.i(TAG, "Web "+web.canGoBack())
            if (web.canGoBack()) {
                web.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }

    companion object {
        /**
         * A new SoundPool is built per call and plays the coin sample once at 0.6 volume and
         * normal rate as soon as loading completes.
         */
        fun coinFlip(context: Context) {
            val soundPool = SoundPool.Builder().build()
            soundPool.load(context, R.raw.coin, 1)
            soundPool.setOnLoadCompleteListener { pool, sampleId, status -> pool.play(sampleId, 0.6f, 0.6f, 1, 0, 1.0f) }
        }
    }
}
