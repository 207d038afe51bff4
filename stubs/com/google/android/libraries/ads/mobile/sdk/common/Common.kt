// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members the app calls.
package com.google.android.libraries.ads.mobile.sdk.common

interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T)
    fun onAdFailedToLoad(adError: LoadAdError)
}

class LoadAdError(val code: Int, val message: String)

class FullScreenContentError(val code: Int, val message: String)

/** What a full-screen ad reports when its screen closes or cannot open. */
interface FullScreenContentCallback {
    fun onAdDismissedFullScreenContent()
    fun onAdFailedToShowFullScreenContent(error: FullScreenContentError)
}

class AdRequest private constructor(val adUnitId: String, val customTargeting: Map<String, String>) {
    class Builder(private val adUnitId: String) {
        private val customTargeting = mutableMapOf<String, String>()

        fun putCustomTargeting(key: String, value: String) = apply { customTargeting[key] = value }

        fun build() = AdRequest(adUnitId, customTargeting.toMap())
    }
}
