/*
 * Lets web content lock and unlock screen orientation by swapping the page's
 * window.screen.orientation lock and unlock for calls into this object. The injected script calls
 * window.AndroidOrientation, so it works only once this object is registered as a JavaScript
 * interface under that name. The two bridge methods then map the request to an activity
 * orientation on the UI thread.
 */
package com.veldeto.playground

import android.app.Activity
import android.content.pm.ActivityInfo
import android.webkit.JavascriptInterface
import android.webkit.WebView

class OrientationLockInterface(private val activity: Activity) {

    /**
     * Wires window.screen.orientation lock/unlock to the AndroidOrientation bridge.
     */
    fun inject(webView: WebView) {
        // Skips pages without screen.orientation; the replaced lock always resolves, even for a
        // value the bridge does not know.
        webView.evaluateJavascript(
            """
            (function() {
                if (!window.screen?.orientation) return;
                window.screen.orientation.lock = function(orientation) {
                    window.AndroidOrientation.lock(orientation);
                    return Promise.resolve();
                };
                window.screen.orientation.unlock = function() {
                    window.AndroidOrientation.unlock();
                };
            })();
            """.trimIndent(),
            null,
        )
    }

    @JavascriptInterface
    fun lock(orientation: String) {
        // Unknown strings, such as "natural", fall to UNSPECIFIED, the same value unlock sets.
        val orientationInt = when (orientation) {
            "any" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "portrait-primary" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "portrait-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscape-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // JavaScript interface calls arrive on a WebView background thread, so the change is
        // posted to the UI thread.
        activity.runOnUiThread { activity.requestedOrientation = orientationInt }
    }

    @JavascriptInterface
    fun unlock() {
        activity.runOnUiThread { activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }
}
