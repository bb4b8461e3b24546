// Stand-in for androidx.webkit (WebViewFeature, WebSettingsCompat), which is not served: the feature that
// the app asks for is the platform's own from API 33 on, so these hand on to WebSettings there.
package androidx.webkit

import android.os.Build
import android.webkit.WebSettings

object WebViewFeature {
    const val ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING"

    fun isFeatureSupported(feature: String) = feature == ALGORITHMIC_DARKENING && Build.VERSION.SDK_INT >= 33
}

object WebSettingsCompat {
    fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean) {
        settings.isAlgorithmicDarkeningAllowed = allow
    }
}
