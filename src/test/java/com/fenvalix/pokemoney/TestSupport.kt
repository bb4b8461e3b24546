package com.fenvalix.pokemoney

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

const val PRODUCTS = "https://www.cardmarket.com/en/Pokemon/Products/"

/**
 * Runs what is due on the main looper, moving its clock on by the step each time, until the condition
 * holds, giving background threads time.
 */
fun idleUntil(timeoutMillis: Long = 20000, step: Duration = Duration.ZERO, condition: () -> Boolean = { true }) {
    val end = System.nanoTime() + timeoutMillis * 1000000
    do {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (condition()) return
        Thread.sleep(20)
    } while (System.nanoTime() < end)
    throw AssertionError("condition not reached")
}

/** Starts the activity that the given one started last, as Android would. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    require(intent.component?.className == type.name) { "started $intent" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** A product page of the market, as PriceActivity's page-markup script returns it: JSON-encoded. */
fun page(vararg prices: String, image: String? = null) = "\"<html><body>" +
        prices.joinToString("") { "<dd class=\\\"price\\\">$it</dd>" } +
        (image?.let { "<div class=\\\"slide\\\"></div><div class=\\\"slide\\\"><img src=\\\"$it\\\"></div>" } ?: "") +
        "</body></html>\""

/** Plays the WebView finishing a page load and answering the markup script. */
fun finishPage(web: WebView, url: String, markup: String) {
    web.loadUrl(url)
    shadowOf(web).webViewClient.onPageFinished(web, url)
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(markup)
    idleUntil()
}
