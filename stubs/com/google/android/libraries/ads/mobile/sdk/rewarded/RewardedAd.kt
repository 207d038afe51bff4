// Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members the app calls.
package com.google.android.libraries.ads.mobile.sdk.rewarded

import android.app.Activity
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback

interface RewardedAdEventCallback : FullScreenContentCallback

class RewardItem(val amount: Int, val type: String)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

class RewardedAd private constructor(val request: AdRequest) {
    var adEventCallback: RewardedAdEventCallback? = null

    /** Stands for the ad screen: the user watches to the end, earns the reward, then closes it. */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(RewardItem(1, "reward"))
        adEventCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(request: AdRequest, callback: AdLoadCallback<RewardedAd>) =
            MobileAds.load(request, callback, ::RewardedAd)
    }
}
