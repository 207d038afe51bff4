/*
 * Hosts the home page in one WebView and joins native helpers to it. onCreate builds everything
 * and installs the clients before the first loadUrl. WebViewClient callbacks flip two Compose
 * state flags, which choose the failure overlay or the splash drawn over the page, and they sort
 * link clicks into native Google sign-in, another app or the WebView. Fullscreen video moves into
 * a sibling container. Page code reaches ads through AndroidAds, which answers by evaluating
 * JavaScript in the page.
 */
@file:JvmName("MainActivityKt")

package com.veldeto.playground

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * Creates the app's parts and joins them: one WebView on the home page, the overlays above it and
 * the bridges the page calls.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * This is both the first page loaded and the host that isExternalUrl treats as in-app; the
         * tests compare lastLoadedUrl with this exact string, trailing slash included.
         */
        private const val HOME_URL = "https://games.example/"
    }

    private lateinit var adManager: AdManager
    private lateinit var webView: WebView
    /**
     * These are Compose state, so changes made in WebViewClient callbacks recompose the overlays;
     * nothing resets pageLoaded, so the splash shows only before the first finished load.
     */
    private var pageLoaded by mutableStateOf(false)
    private var requestFailed by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConsentManager(this).initialize()
        adManager = AdManager(this).apply { initialize() }

        webView = WebView(this)
        val fullscreenContainer = FrameLayout(this).apply { visibility = View.GONE }
        val fullscreenController = FullscreenController(window, webView, fullscreenContainer)
        val orientationLock = OrientationLockInterface(this)
        val googleSignIn = GoogleSignInInterface(this, webView)

        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(orientationLock, "AndroidOrientation")
        webView.addJavascriptInterface(AdsInterface(), "AndroidAds")
        webView.webChromeClient = fullscreenController.createChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                pageLoaded = true
                // Runs on every finished load, because a new document does not keep script
                // evaluated into the previous one.
                orientationLock.inject(view)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource failures, such as one script of the page failing, leave the page
                // shown.
                if (request.isForMainFrame) requestFailed = true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                when {
                    url.host == "accounts.google.com" -> googleSignIn.handleGoogleAuthUrl(url)
                    isExternalUrl(url, HOME_URL) -> startActivity(Intent(Intent.ACTION_VIEW, url))
                    else -> return false
                }
                return true
            }
        }

        // Enabled only while fullscreen, so Back otherwise keeps its default.
        val exitFullscreenOnBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = fullscreenController.exitFullscreen()
        }
        onBackPressedDispatcher.addCallback(this, exitFullscreenOnBack)
        fullscreenController.onFullscreenChanged = { exitFullscreenOnBack.isEnabled = it }

        val content = FrameLayout(this).apply {
            addView(webView)
            // Added second so it draws over the WebView; the tests find it as child 1.
            addView(fullscreenContainer)
        }
        setContent {
            Box(Modifier.fillMaxSize()) {
                AndroidView({ content }, Modifier.fillMaxSize())
                if (requestFailed) {
                    // Clearing the flag first hides the overlay at once, and a failed reload sets
                    // it again.
                    RequestFailOverlay(onReload = {
                        requestFailed = false
                        webView.reload()
                    })
                } else if (!pageLoaded) {
                    SplashOverlay()
                }
            }
        }
        webView.loadUrl(HOME_URL)
    }

    /**
     * Added to the WebView as "AndroidAds". The page learns that an ad is over through
     * window.onInterstitialAdComplete() and window.onRewardedAdComplete(rewarded).
     */
    inner class AdsInterface {
        @JavascriptInterface
        fun setSiteId(id: Int) = adManager.setSiteId(id)

        /** Takes a flat JSON object of strings. */
        @JavascriptInterface
        fun setCustomTargeting(json: String) {
            val targeting = JSONObject(json)
            adManager.setCustomTargeting(targeting.keys().asSequence().associateWith { targeting.getString(it) })
        }

        @JavascriptInterface
        fun showInterstitialAd() = runOnUiThread {
            adManager.showInterstitialAd { webView.evaluateJavascript("window.onInterstitialAdComplete()", null) }
        }

        @JavascriptInterface
        fun showRewardedAd() = runOnUiThread {
            adManager.showRewardedAd { webView.evaluateJavascript("window.onRewardedAdComplete($it)", null) }
        }
    }
}

/**
 * These sign-in hosts stay in the WebView although they are not the home host; they are matched
 * exactly, so a subdomain of one of them counts as external.
 */
private val inAppWhitelist =
    setOf(
        "login.microsoftonline.com",
        "login.live.com",
        "appleid.apple.com",
        "auth.games.example",
        "auth-acceptance.games.example",
    )

internal fun isExternalUrl(
    url: Uri,
    homeUrl: String,
): Boolean {
    // A URL without a host, such as about:blank, stays in the WebView. For example, other.example
    // differs from games.example and is external, while auth.games.example is listed and stays.
    val host = url.host ?: return false
    if (host in inAppWhitelist) return false
    val homeHost = Uri.parse(homeUrl).host ?: return true
    return host != homeHost
}
