/*
 * Robolectric tests that launch MainActivity and drive it through the shadow WebView: they call
 * the installed WebViewClient and WebChromeClient directly, read back loaded URLs and evaluated
 * scripts, and check the Compose overlays by their text. Helpers find the WebView in the view
 * tree, build fake main-frame or subframe requests, and poll the main looper for work finished on
 * other threads. The sign-in tests set a Kratos base URL property, run KratosStandIn on a local
 * port and register AccountPickerProvider as the credential provider before triggering sign-in.
 */
package com.veldeto.playground

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.veldeto.playground.stubs.AccountPickerProvider
import com.veldeto.playground.stubs.KratosStandIn
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Must match the activity's home URL exactly, because lastLoadedUrl is compared as a string.
     */
    private val home = "https://games.example/"
    /**
     * Its host, accounts.google.com, is what sends the click to native sign-in instead of another
     * app.
     */
    private val googleSignInUrl = "https://accounts.google.com/o/oauth2/v2/auth?client_id=web&nonce=n-123"

    /**
     * setup() drives the activity through create, start and resume, so onCreate's loadUrl has
     * already run.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private val MainActivity.webView: WebView get() = window.decorView.find(WebView::class.java)!!

    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /**
     * MainActivity reads only the URL and isForMainFrame; the other answers are fixed.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** Runs the main looper until the condition holds; work on other threads gets up to 10 s. */
    private fun waitUntil(condition: () -> Boolean) {
        // Each round first runs queued main-looper tasks, then checks, then sleeps 10 ms so IO
        // threads can progress; a condition with side effects therefore repeats every round, and
        // after 10 s check throws IllegalStateException.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition not met in time" }
            Thread.sleep(10)
        }
    }

    @Test
    fun startLoadsHomePageBehindSplash() {
        val webView = launch().webView
        // The shadow records the URL without fetching it, so no real page loads in these tests.
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        compose.onNodeWithText("Loading…").assertIsDisplayed()
    }

    @Test
    fun pageFinishedHidesSplashAndInjectsOrientationBridge() {
        val webView = launch().webView
        // Called by hand because nothing loads; the compose rule waits for recomposition before
        // the assertion.
        shadowOf(webView).webViewClient.onPageFinished(webView, home)
        compose.onNodeWithText("Loading…").assertDoesNotExist()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.AndroidOrientation.lock(orientation)"))
    }

    @Test
    fun mainFrameFailureShowsOverlayWhoseReloadReloads() {
        val webView = launch().webView
        val client = shadowOf(webView).webViewClient
        // A subframe failure comes first, to show it does not bring up the overlay.
        client.onReceivedError(webView, request("${home}ads.js", mainFrame = false), offline)
        compose.onNodeWithText("Reload").assertDoesNotExist()
        client.onReceivedError(webView, request(home), offline)
        compose.onNodeWithText("Reload").performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Reload clears the flag, so the overlay is gone even though the reload itself never
        // finishes here.
        compose.onNodeWithText("Reload").assertDoesNotExist()
    }

    @Test
    fun linksToOtherHostsOpenInAnotherApp() {
        val activity = launch()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/page", opened.dataString)
        // The same host, a listed auth host and a host-less URL all stay in the WebView and start
        // no activity.
        for (url in listOf("${home}game", "https://auth.games.example/login", "about:blank")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fullscreenSwapsInPageViewAndBackAsksPageToLeave() {
        val activity = launch()
        val webView = activity.webView
        // Index 1 holds because the activity adds the fullscreen container after the WebView to
        // the same FrameLayout.
        val container = (webView.parent as ViewGroup).getChildAt(1) as ViewGroup
        val chrome = shadowOf(webView).webChromeClient
        var firstHidden = false
        var secondDeclined = false
        val video = View(activity)
        chrome.onShowCustomView(video) { firstHidden = true }
        // A second custom view while one is shown is refused through its own callback, and the
        // first stays in place.
        chrome.onShowCustomView(View(activity)) { secondDeclined = true }
        assertTrue(secondDeclined)
        assertSame(video, container.getChildAt(0))
        assertEquals(1, container.childCount)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.INVISIBLE, webView.visibility)

        // While fullscreen, Back only asks the page to leave; the views swap back when the chrome
        // client's onHideCustomView runs.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("document.exitFullscreen()", shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)

        chrome.onHideCustomView()
        assertTrue(firstHidden)
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // Hiding disabled the callback, so Back falls through to the default and finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val poster = chrome.defaultVideoPoster!!
        assertEquals(1, poster.width * poster.height)
        assertEquals(Color.TRANSPARENT, poster.getPixel(0, 0))
    }

    @Test
    fun pageOrientationLockFollowsValueTable() {
        val activity = launch()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("AndroidOrientation") as OrientationLockInterface
        bridge.lock("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge.lock("portrait-secondary")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.requestedOrientation)
        bridge.lock("natural")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        bridge.lock("any")
        bridge.unlock()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun startObtainsConsent() {
        val activity = launch()
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        // The consent form is answered during launch, so the status is already OBTAINED when
        // launch() returns.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.consentStatus)
    }

    @Test
    fun pageReachesAdManagerThroughBridge() {
        val webView = launch().webView
        val ads = shadowOf(webView).getJavascriptInterface("AndroidAds") as MainActivity.AdsInterface
        val lastScript = { shadowOf(webView).lastEvaluatedJavascript }
        ads.setCustomTargeting("""{"p4d_game_id":"g-1","tag":"arcade"}""")
        ads.setSiteId(42)
        // AdManager initializes the SDK on Dispatchers.IO; until then no ad loads.
        waitUntil {
            // The show call sits inside the condition so it is retried each round until one
            // reports a reward.
            ads.showRewardedAd()
            lastScript() == "window.onRewardedAdComplete(true)"
        }
        // Once a rewarded ad has loaded, the SDK is initialized, so the interstitial completes at
        // once.
        ads.showInterstitialAd()
        assertEquals("window.onInterstitialAdComplete()", lastScript())

        // Without a p4d_game_id nothing loads: the ad loaded before is shown, then none is left.
        ads.setCustomTargeting("""{"tag":"arcade"}""")
        ads.showRewardedAd()
        assertEquals("window.onRewardedAdComplete(true)", lastScript())
        ads.showRewardedAd()
        assertEquals("window.onRewardedAdComplete(false)", lastScript())
    }

    /** Launches as a phone without the framework credential service, whose account picker is the stand-in. */
    private fun launchWithAccountPicker(kratosBase: String): MainActivity {
        // Set before launch so it is in place when the activity is created.
        System.setProperty("playground.kratos.base", kratosBase)
        // Without the framework credential service, androidx.credentials looks instead for a
        // provider named in service metadata under CREDENTIAL_PROVIDER_KEY, which the next step
        // registers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val activity = launch()
        shadowOf(activity.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = activity.packageName
            name = AccountPickerProvider::class.java.name
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", AccountPickerProvider::class.java.name)
            }
        })
        return activity
    }

    @Test
    fun googleSignInPutsKratosSessionInWebView() = KratosStandIn().use { kratos ->
        val webView = launchWithAccountPicker(kratos.baseUrl).webView
        // Loads a game page first, so lastLoadedUrl becoming home again shows that sign-in
        // finished and navigated back.
        webView.loadUrl("${home}game")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(googleSignInUrl)))
        waitUntil { shadowOf(webView).lastLoadedUrl == home }
        // The session cookie from the Kratos reply must have reached the WebView's CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(home).startsWith("poki_auth="))
    }

    @Test
    fun googleSignInFailureOpensUrlInAnotherApp() = KratosStandIn().use { kratos ->
        val activity = launchWithAccountPicker("${kratos.baseUrl}/unknown")
        val webView = activity.webView
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(googleSignInUrl))
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept inside the
        // condition.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }
        assertEquals(googleSignInUrl, opened!!.dataString)
        assertEquals(home, shadowOf(webView).lastLoadedUrl)

        // A sign-in still running when the activity is recreated ends without the fallback.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(googleSignInUrl))
        // Recreating destroys this activity, which cancels its lifecycleScope and the sign-in
        // running in it; the wait ends when that scope has no child jobs left.
        activity.recreate()
        waitUntil { activity.lifecycleScope.coroutineContext.job.children.none() }
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
