/*
 * Loads a Bigo Ads rewarded video ad from a bid payload, shows it, and passes Bigo's load and
 * interaction callbacks on to a CloudX rewarded listener. load checks its inputs, builds a request
 * and hands it to the loader function. The load listener then stores the ad in rewardVideoAd and
 * attaches an interaction listener. show and isAdReady only read that stored ad, so a load must
 * finish first. destroy sets isDestroyed, which every callback checks before forwarding, and
 * clears the ad and listener.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

/**
 * The default loadRewardVideoAd builds a RewardVideoAdLoader with the given listener and ext and
 * loads the request. Passing another function changes how the request is sent without changing the
 * rest of load.
 */
class BigoRewardedAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private val sdkVersion: String,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val loadRewardVideoAd: (RewardVideoAdRequest, AdLoadListener<RewardVideoAd>, String) -> Unit = { request, adLoadListener, ext ->
        RewardVideoAdLoader.Builder()
            .withAdLoadListener(adLoadListener)
            .withExt(ext)
            .build()
            .loadAd(request)
    },
) : CloudXRewardedAdapter() {

    // Only destroy sets this flag, and nothing resets it. Each callback returns early when it is
    // set, so nothing reaches the listener after destroy.
    @Volatile
    private var isDestroyed = false

    @Volatile
    private var rewardVideoAd: RewardVideoAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // The checks run in order: SDK initialized, then slot ID, then adm. The first failure
        // reports one error and returns, so no request is built.
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized")
            )
            return
        }

        val slotId = serverExtras.getBigoSlotId()
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads slot ID (placement_id) is null or empty")
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads bid payload (adm) is empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Bigo Ads slot: $slotId")
        val request = RewardVideoAdRequest.Builder()
            .withSlotId(slotId)
            .withBid(adm)
            .build()

        // The result arrives later through createLoadListener. bigoMediationExt(sdkVersion) goes
        // to the loader as its ext string.
        loadRewardVideoAd(request, createLoadListener(slotId), bigoMediationExt(sdkVersion))
    }

    override fun show(params: CloudXAdapterShowParams) {
        val slotId = serverExtras.getBigoSlotId()
        logger.d("Attempting to show rewarded ad for Bigo Ads slot: $slotId")

        // Calling show before a successful load, or after destroy, finds null here and reports
        // ADAPTER_AD_NOT_READY.
        val ad = rewardVideoAd ?: run {
            logger.w("Rewarded ad is not loaded")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded")
            )
            return
        }

        // An expired ad is reported instead of shown. It stays stored, so isAdReady keeps
        // returning false until a new load replaces it.
        if (ad.isExpired) {
            logger.w("Rewarded ad has expired")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("Rewarded ad has expired")
            )
            return
        }

        logger.d("Showing rewarded ad for Bigo Ads slot: $slotId")
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        val ad = rewardVideoAd ?: return false
        // Ready only when an ad is stored, destroy has not run and the ad has not expired.
        return !isDestroyed && !ad.isExpired
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad for Bigo Ads slot: ${serverExtras.getBigoSlotId()}")
        isDestroyed = true
        // The interaction listener is detached before the ad is destroyed, so the ad no longer
        // holds this adapter's callbacks.
        rewardVideoAd?.setAdInteractionListener(null)
        rewardVideoAd?.destroy()
        rewardVideoAd = null
        listener = null
    }

    private fun createLoadListener(slotId: String) = object : AdLoadListener<RewardVideoAd> {
        override fun onAdLoaded(ad: RewardVideoAd) {
            // A load that finishes after destroy is destroyed at once and never stored, so the
            // listener is not told about it.
            if (isDestroyed) {
                ad.destroy()
                return
            }
            val creativeId = ad.creativeId
            logger.d("Rewarded ad loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")
            rewardVideoAd = ad
            // A new interaction listener is made for each loaded ad, so hasGrantedReward starts
            // false for each ad.
            ad.setAdInteractionListener(createInteractionListener(slotId))
            listener?.onAdLoaded(bigoCreativeIdExtras(creativeId))
        }

        override fun onError(error: AdError) {
            if (isDestroyed) return
            logger.e("Rewarded ad failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXError())
        }
    }

    private fun createInteractionListener(slotId: String) = object : RewardAdInteractionListener {
        // Ensures the reward is delivered at most once per shown ad
        @Volatile
        private var hasGrantedReward = false

        override fun onAdError(error: AdError) {
            if (isDestroyed) return
            logger.e("Rewarded ad error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
            listener?.onAdError(error.toCloudXDisplayError())
        }

        // One Bigo impression becomes two listener calls, onAdDisplayed then onAdImpression.
        override fun onAdImpression() {
            if (isDestroyed) return
            logger.d("Rewarded ad displayed for Bigo Ads slot: $slotId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdClicked() {
            if (isDestroyed) return
            logger.d("Rewarded ad clicked for Bigo Ads slot: $slotId")
            listener?.onAdClicked()
        }

        override fun onAdOpened() {
            if (isDestroyed) return
            logger.d("Rewarded ad opened for Bigo Ads slot: $slotId")
        }

        override fun onAdRewarded() {
            if (isDestroyed) return
            logger.d("Rewarded ad earned reward for Bigo Ads slot: $slotId")
            grantReward()
        }

        override fun onAdClosed() {
            if (isDestroyed) return
            logger.d("Rewarded ad closed for Bigo Ads slot: $slotId")
            // When the server extras ask for it, closing the ad grants the reward even if
            // onAdRewarded never fired. If onAdRewarded fired first, grantReward sees the flag
            // already set, so the listener gets one onUserRewarded, not two.
            if (serverExtras.shouldAlwaysRewardUser()) {
                grantReward()
            }
            listener?.onAdHidden()
        }

        private fun grantReward() {
            if (hasGrantedReward) return
            hasGrantedReward = true
            listener?.onUserRewarded(reward)
        }
    }
}
