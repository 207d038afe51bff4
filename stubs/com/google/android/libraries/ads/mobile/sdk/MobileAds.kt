// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members the app calls.
package com.google.android.libraries.ads.mobile.sdk

import android.content.Context
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig

object MobileAds {
    @Volatile
    private var initialized = false

    fun initialize(context: Context, config: InitializationConfig, listener: () -> Unit) {
        initialized = true
        listener()
    }

    /** Hands the callback a new ad for the request once the SDK is ready, an error before. */
    internal fun <T> load(request: AdRequest, callback: AdLoadCallback<T>, newAd: (AdRequest) -> T) {
        if (initialized) callback.onAdLoaded(newAd(request))
        else callback.onAdFailedToLoad(LoadAdError(0, "MobileAds is not initialized (${request.adUnitId})"))
    }
}
