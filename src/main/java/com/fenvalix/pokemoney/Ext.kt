/*
 * Helpers for the card web view: picking a localized site URL, configuring a WebView, running
 * scripts on it, showing a bundled error page and checking connectivity before a load.
 */
package com.fenvalix.pokemoney

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.util.Locale

/**
 * Only en, it, fr, de and es have their own path. For a German locale every "/en/" in url becomes
 * "/de/"; any other language keeps the English URL.
 */
fun getServerLocaleUrl(locale: Locale, url: String): String {
    val lang = locale.language
    return if (lang in listOf("en", "it", "fr", "de", "es")) {
        url.replace("/en/", "/$lang/")
    } else {
        url
    }
}

/**
 * JavaScript, DOM storage and cookies are enabled so the remote page, and the scripts run against
 * it, can work. Caching is off, so every load is fetched fresh. Pinch zoom is allowed without
 * on-screen controls, and algorithmic darkening is turned on only where the WebView supports it.
 */
fun WebView.initAll() {
    CookieManager.getInstance().setAcceptCookie(true)
    settings.setSupportZoom(true)
    settings.builtInZoomControls = false
    settings.cacheMode = WebSettings.LOAD_NO_CACHE
    settings.defaultTextEncodingName = "UTF-8"
    settings.javaScriptEnabled = true
    settings.databaseEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = true
    settings.useWideViewPort = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.loadWithOverviewMode = true
    if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
        WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true)
    }
}

/**
 * Scripts are started in the given order without waiting for earlier results, and each result is
 * logged with its script.
 */
fun WebView.runScript(vararg scripts: String) {
    scripts.forEach { script ->
        evaluateJavascript(script) { s: String ->
            Log.i(TAG, "JavaScript: $script - $s")
        }
    }
}

/**
 * Loads the error page bundled in the app's assets.
 */
fun WebView.loadErrorPage() {
    loadUrl("file:///android_asset/error/error.html")
}

/**
 * On API 23 and later, a network counts only if it has a Wi-Fi, cellular, Ethernet or Bluetooth
 * transport; no active network or any other transport gives false. Older versions rely on the
 * active network's connected state.
 */
fun WebView.isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    } else {
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }
}
