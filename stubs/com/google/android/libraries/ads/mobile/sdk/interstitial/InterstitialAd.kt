// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members the app calls.
package com.google.android.libraries.ads.mobile.sdk.interstitial

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback

interface InterstitialAdEventCallback : FullScreenContentCallback

class InterstitialAd private constructor(val request: AdRequest) {
    var adEventCallback: InterstitialAdEventCallback? = null

    /** Stands for the ad screen, which the user closes at once. */
    fun show(activity: Activity) {
        adEventCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(request: AdRequest, callback: AdLoadCallback<InterstitialAd>) =
            MobileAds.load(request, callback, ::InterstitialAd)
    }
}
