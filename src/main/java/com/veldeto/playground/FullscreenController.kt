/*
 * Moves HTML5 fullscreen content from the WebView into a separate container and hides the system
 * bars while that content is visible. createChromeClient returns a WebChromeClient that forwards
 * show and hide requests to this controller. customView marks the fullscreen state, and
 * onFullscreenChanged reports each transition. exitFullscreen asks the page to leave fullscreen
 * through script.
 */
package com.veldeto.playground

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullscreenController(
    private val window: Window,
    private val webView: WebView,
    private val fullscreenContainer: FrameLayout,
) {
    companion object {
        /** 1x1 transparent bitmap returned as the default video poster */
        val TRANSPARENT_POSTER: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(android.graphics.Color.TRANSPARENT)
        }
    }

    /**
     * A non-null customView is the single source of truth for isFullscreen. Show sets it and hide
     * clears it.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** Callback for when fullscreen state changes */
    var onFullscreenChanged: (Boolean) -> Unit = {}

    val isFullscreen: Boolean get() = customView != null

    /**
     * The controller is looked up on every access rather than cached.
     */
    private val insetsController: WindowInsetsControllerCompat
        get() = WindowCompat.getInsetsController(window, window.decorView)

    fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        // A second show request while already fullscreen is rejected by telling the new callback
        // its view is hidden. The current view stays in place.
        if (customView != null) {
            callback?.onCustomViewHidden()
            return
        }

        // State is recorded even when view is null, so isFullscreen becomes true without anything
        // being added to the container.
        customView = view
        customViewCallback = callback

        fullscreenContainer.removeAllViews()
        if (view != null) {
            fullscreenContainer.addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            // Exclude the whole view from Android's system-gesture detection so swipes register
            // as game input instead of triggering Back / navigation gestures.
            applySystemGestureExclusion(view)
        }
        fullscreenContainer.visibility = View.VISIBLE

        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping from an edge brings the bars back only temporarily, and they hide again
        // afterward.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // INVISIBLE rather than GONE keeps the WebView laid out, so its size is unchanged when it
        // reappears.
        webView.visibility = View.INVISIBLE

        onFullscreenChanged(true)
    }

    fun onHideCustomView() {
        // The web content is notified first, then local state is cleared. This is safe to call
        // when nothing is fullscreen because both fields are nullable.
        customViewCallback?.onCustomViewHidden()
        customView = null
        customViewCallback = null

        fullscreenContainer.removeAllViews()
        fullscreenContainer.visibility = View.GONE

        insetsController.show(WindowInsetsCompat.Type.systemBars())

        webView.visibility = View.VISIBLE

        onFullscreenChanged(false)
    }

    fun exitFullscreen() {
        // Nothing is torn down here. The view is removed only when the WebView later calls
        // onHideCustomView.
        webView.evaluateJavascript("document.exitFullscreen()", null)
    }

    fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                Log.d("Poki", "onShowCustomView called, view=$view, already fullscreen=${isFullscreen}")
                this@FullscreenController.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                Log.d("Poki", "onHideCustomView called")
                this@FullscreenController.onHideCustomView()
            }

            // Transparent 1x1 bitmap in place of the default video poster.
            override fun getDefaultVideoPoster(): Bitmap = TRANSPARENT_POSTER
        }
    }

    /**
     * The listener recalculates the exclusion area after every layout pass, using the view's local
     * coordinates. For example, a 1080 by 2400 layout produces Rect(0, 0, 1080, 2400). Passes with
     * zero width or height are skipped.
     */
    private fun applySystemGestureExclusion(view: View) {
        view.addOnLayoutChangeListener { v, left, top, right, bottom, _, _, _, _ ->
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                ViewCompat.setSystemGestureExclusionRects(
                    v,
                    listOf(Rect(0, 0, width, height))
                )
            }
        }
    }
}
