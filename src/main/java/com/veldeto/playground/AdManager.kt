/*
 * Wraps the Google Mobile Ads SDK so the host activity keeps one interstitial and one rewarded ad
 * preloaded and can show them on demand. initialize starts the SDK and loads both formats once it
 * reports ready. setSiteId and setCustomTargeting change the state that each request is built
 * from, then reload both formats. No load runs until the targeting map holds a non-blank
 * p4d_game_id, so the caller must supply targeting before any ad can become available. Each show
 * method uses the cached ad and clears it once it is dismissed or fails to show. It then starts
 * the next load and reports back through the caller's completion callback.
 */
package com.veldeto.playground

import android.app.Activity
import android.util.Log
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AdManager(private val activity: Activity) {

    companion object {
        private const val APP_ID = "ca-app-pub-0000000000000000~0000000000"
    }

    /**
     * Holds the last successfully loaded ads. They are null until a load succeeds and again after
     * each show ends or a load fails.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * When null, the bare unit paths below are used instead of the per-site ones.
     */
    private var siteId: Int? = null
    /**
     * Every entry is copied into every request. The p4d_game_id key also decides whether loads run
     * at all.
     */
    private var customTargeting: Map<String, String> = emptyMap()

    /**
     * This is computed on each read, so a later setSiteId affects the next request. For example,
     * siteId 42 appends /42_pokiapp_ingame_midroll_1 to the base path, and a null siteId leaves
     * the base path unchanged.
     */
    private val interstitialAdUnitId: String
        get() = siteId?.let { "/0000000000/pokiapp_ingame_midroll_1/${it}_pokiapp_ingame_midroll_1" }
            ?: "/0000000000/pokiapp_ingame_midroll_1"

    private val rewardedAdUnitId: String
        get() = siteId?.let { "/0000000000/pokiapp_ingame_rewarded_1/${it}_pokiapp_ingame_rewarded_1" }
            ?: "/0000000000/pokiapp_ingame_rewarded_1"

    /**
     * An ad that is already cached stays usable until it is shown or overwritten by the reload
     * started here.
     */
    fun setSiteId(id: Int) {
        siteId = id
        Log.d("Poki", "Site ID updated: $siteId")
        loadAds()
    }

    fun initialize() {
        CoroutineScope(Dispatchers.IO).launch {
            val initializationConfig = InitializationConfig.Builder(APP_ID).build()
            // Both loads start only after the SDK reports initialization complete. They are still
            // skipped if targeting has not arrived yet.
            MobileAds.initialize(activity, initializationConfig) {
                loadAds()
            }
        }
    }

    /**
     * This replaces the whole map rather than merging into it, so keys left out of the new map are
     * dropped from later requests.
     */
    fun setCustomTargeting(targeting: Map<String, String>) {
        customTargeting = targeting
        Log.d("Poki", "Custom targeting updated: $customTargeting")
        loadAds()
    }

    private fun loadAds() {
        loadInterstitialAd()
        loadRewardedAd()
    }

    /**
     * With an empty targeting map, the request carries only the ad unit id.
     */
    private fun buildAdRequest(adUnitId: String): AdRequest {
        val builder = AdRequest.Builder(adUnitId)
        for ((key, value) in customTargeting) {
            builder.putCustomTargeting(key, value)
        }
        return builder.build()
    }

    private fun loadInterstitialAd() {
        val p4dGameId = customTargeting["p4d_game_id"]
        // Without a game id, no request is made and any cached ad is left untouched.
        if (p4dGameId.isNullOrBlank()) return
        Log.d("Poki", "Interstitial: loading ad (unit=$interstitialAdUnitId, targeting=$customTargeting)")
        InterstitialAd.load(
            buildAdRequest(interstitialAdUnitId),
            object : AdLoadCallback<InterstitialAd> {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("Poki", "Interstitial: ad loaded successfully")
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("Poki", "Interstitial: ad failed to load — code=${adError.code} message=${adError.message}")
                    interstitialAd = null
                }
            }
        )
    }

    fun showInterstitialAd(onComplete: () -> Unit) {
        // The ad is copied into a local so that the callbacks and show() all act on this one
        // instance, even if a reload replaces the field.
        val ad = interstitialAd
        if (ad == null) {
            Log.d("Poki", "Interstitial: no ad available, triggering reload")
            loadInterstitialAd()
            // The caller is released at once rather than waiting for the reload, so the game
            // resumes without an ad.
            onComplete()
            return
        }

        Log.d("Poki", "Interstitial: showing ad (unit=$interstitialAdUnitId)")
        // The event callback is attached before show() so that dismissal and show failure are both
        // observed and onComplete runs exactly once per path.
        ad.adEventCallback = object : InterstitialAdEventCallback {
            override fun onAdDismissedFullScreenContent() {
                Log.d("Poki", "Interstitial: ad dismissed")
                // The field is cleared before reloading so the same ad instance is never shown
                // twice.
                interstitialAd = null
                loadInterstitialAd()
                onComplete()
            }

            override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
                Log.d("Poki", "Interstitial: ad failed to show — code=${error.code} message=${error.message}")
                interstitialAd = null
                loadInterstitialAd()
                onComplete()
            }
        }

        ad.show(activity)
    }

    private fun loadRewardedAd() {
        val p4dGameId = customTargeting["p4d_game_id"]
        if (p4dGameId.isNullOrBlank()) return
        Log.d("Poki", "Rewarded: loading ad (unit=$rewardedAdUnitId, targeting=$customTargeting)")
        RewardedAd.load(
            buildAdRequest(rewardedAdUnitId),
            object : AdLoadCallback<RewardedAd> {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("Poki", "Rewarded: ad loaded successfully")
                    rewardedAd = ad
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("Poki", "Rewarded: ad failed to load — code=${adError.code} message=${adError.message}")
                    rewardedAd = null
                }
            }
        )
    }

    fun showRewardedAd(onComplete: (Boolean) -> Unit) {
        val ad = rewardedAd
        if (ad == null) {
            Log.d("Poki", "Rewarded: no ad available, triggering reload")
            loadRewardedAd()
            onComplete(false)
            return
        }

        Log.d("Poki", "Rewarded: showing ad (unit=$rewardedAdUnitId)")
        // Only the reward listener sets this flag, and dismissal reports it. A user who closes the
        // ad early therefore gets false.
        var rewardEarned = false

        ad.adEventCallback = object : RewardedAdEventCallback {
            override fun onAdDismissedFullScreenContent() {
                Log.d("Poki", "Rewarded: ad dismissed")
                rewardedAd = null
                loadRewardedAd()
                onComplete(rewardEarned)
            }

            override fun onAdFailedToShowFullScreenContent(error: FullScreenContentError) {
                Log.d("Poki", "Rewarded: ad failed to show — code=${error.code} message=${error.message}")
                rewardedAd = null
                loadRewardedAd()
                // A failed show always reports no reward, whatever the flag holds.
                onComplete(false)
            }
        }

        ad.show(activity, OnUserEarnedRewardListener { rewardItem ->
            rewardEarned = true
            Log.d("Poki", "User earned reward: ${rewardItem.amount} ${rewardItem.type}")
        })
    }
}
