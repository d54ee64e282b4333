/*
 * Adapts a Moloco rewarded interstitial to CloudX's rewarded adapter contract. load checks that
 * the Moloco SDK is initialized and that server extras carry a placement ID, then asks Moloco to
 * create the ad asynchronously. On success it keeps the ad and one RewardedAdListener, which
 * receives both Moloco's load and show callbacks and relays them to the CloudX listener. show only
 * plays an ad that load has stored and Moloco reports as loaded, so load must run first. destroy
 * releases the Moloco ad and drops every listener, so any later callbacks reach nothing.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener

import java.util.concurrent.atomic.AtomicBoolean

/**
 * adm is the markup handed to Moloco's load. The reward forwarded to CloudX is always this
 * constructor value and never anything read from Moloco's callback.
 */
class MolocoRewardedAdapter internal constructor(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    /**
     * When true, the reward is forwarded as soon as Moloco reports `onUserRewarded`;
     * otherwise it is deferred until the ad is hidden.
     */
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    /**
     * Volatile so the null written by destroy is visible across threads. Every use reads it with
     * ?., so a destroyed adapter drops events without failing.
     */
    @Volatile
    private var listener: CloudXRewardedAdapterListener? = listener

    /**
     * Set only inside the create callback. It is null before creation succeeds and after destroy,
     * and show and isAdReady treat null as not ready.
     */
    private var rewardedAd: RewardedInterstitialAd? = null
    private var showListener: RewardedAdListener? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Reports ADAPTER_NOT_INITIALIZED through the listener instead of throwing, and makes no
        // Moloco call.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        // Both a missing key and an empty value stop the load before any ad object is created.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Moloco placement: $placementId")

        Moloco.createRewardedInterstitial(
            getMolocoMediationInfo(),
            placementId,
            null,
        ) { rewardedInterstitial, error ->
            if (rewardedInterstitial == null) {
                // Covers the case where Moloco returns neither an ad nor an error, which falls
                // back to a generic internal error.
                val cloudxError = error?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create rewarded")
                logger.e("Rewarded ad create failed for Moloco placement $placementId: ${cloudxError.message}")
                listener?.onAdError(cloudxError)
            } else if (listener == null) {
                // destroy cleared the listener before Moloco created the ad, so the ad is released
                // here instead of being stored and loaded.
                rewardedInterstitial.destroy()
            } else {
                rewardedAd = rewardedInterstitial
                // One instance serves both load and show, so its reward flags last for this ad's
                // whole lifetime.
                val adListener = RewardedAdListener(placementId)
                showListener = adListener
                // The outcome arrives later through onAdLoadSuccess or onAdLoadFailed on the same
                // listener.
                rewardedInterstitial.load(adm, adListener)
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Used only for logging here, so a null ID just shows up as null in the log.
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Attempting to show rewarded ad for Moloco placement: $placementId")

        // Copying into locals means the check and the show call see the same objects, even if
        // destroy clears the fields in between.
        val rewarded = rewardedAd
        val showAdapterListener = showListener
        
        // If any of the three conditions fails, CloudX gets an ADAPTER_AD_NOT_READY error and no
        // show callbacks follow.
        if (rewarded != null && rewarded.isLoaded && showAdapterListener != null) {
            logger.d("Showing rewarded ad for Moloco placement: $placementId")
            rewarded.show(showAdapterListener)
        } else {
            logger.w("Rewarded ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play"))
        }
    }

    override fun isAdReady(): Boolean {
        // Returns false when no ad was created or after destroy.
        return rewardedAd?.isLoaded == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying rewarded ad for Moloco placement: $placementId")

        rewardedAd?.destroy()
        rewardedAd = null
        showListener = null
        listener = null
    }

    // Handler for both ad load and show callbacks.
    private inner class RewardedAdListener(
        private val placementId: String
    ) : AdLoad.Listener, RewardedInterstitialAdShowListener {
        /**
         * Records that Moloco reported the grant, so onAdHidden can forward a deferred reward.
         */
        private var hasGrantedReward = false

        /**
         * Guards against forwarding the reward more than once, since both `onUserRewarded`
         * and `onAdHidden` can trigger a grant.
         */
        private val rewardForwarded = AtomicBoolean(false)

        override fun onAdLoadSuccess(ad: MolocoAd) {
            logger.d("Rewarded ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(error: MolocoAdError) {
            logger.e("Rewarded ad load failed for Moloco placement $placementId: ${error.description}")
            listener?.onAdError(error.toCloudXError())
        }

        override fun onAdShowSuccess(ad: MolocoAd) {
            logger.d("Rewarded ad displayed for Moloco placement: $placementId")
            // A single Moloco show success is reported to CloudX as both a display and an
            // impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(error: MolocoAdError) {
            logger.e("Rewarded ad show failed for Moloco placement $placementId: ${error.description}")
            // Passing isAdPresentError = true maps a NOT_LOADED show error to ADAPTER_AD_NOT_READY
            // instead of ADAPTER_INVALID_LOAD_STATE.
            listener?.onAdError(
                error.toCloudXError(isAdPresentError = true)
            )
        }

        override fun onAdClicked(ad: MolocoAd) {
            logger.d("Rewarded ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * Mirror of Moloco's deprecated `onRewardedVideoStarted` callback; only logs the event.
         */
        @Deprecated(
            "Mirror of partner SDK's deprecated callback; keep until partner removes it.",
        )
        override fun onRewardedVideoStarted(ad: MolocoAd) {
            logger.d("Rewarded video started for Moloco placement: $placementId")
        }

        /**
         * Mirror of Moloco's deprecated `onRewardedVideoCompleted` callback; only logs the event.
         */
        @Deprecated(
            "Mirror of partner SDK's deprecated callback; keep until partner removes it.",
        )
        override fun onRewardedVideoCompleted(ad: MolocoAd) {
            logger.d("Rewarded video completed for Moloco placement: $placementId")
        }

        /**
         * Fired when the user has earned the reward. With `rewardOnGrant` the reward is forwarded
         * immediately; otherwise it is forwarded when the ad is hidden.
         */
        override fun onUserRewarded(ad: MolocoAd) {
            logger.d("Rewarded video granted reward for Moloco placement: $placementId")
            hasGrantedReward = true
            // With rewardOnGrant true, the reward goes out here. The later onAdHidden calls
            // grantReward again, but the guard makes that call return, so CloudX sees exactly one
            // reward.
            if (rewardOnGrant) grantReward()
        }

        // Forwards the reward to the CloudX listener at most once.
        private fun grantReward() {
            // compareAndSet succeeds only for the first caller. Every later call, from either
            // path, returns without notifying.
            if (!rewardForwarded.compareAndSet(false, true)) return
            logger.d("Rewarded user with reward for Moloco placement: $placementId")
            listener?.onUserRewarded(reward)
        }

        override fun onAdHidden(ad: MolocoAd) {
            // Grant on dismiss if the reward was earned, or if the server asks to always reward.
            // If shouldAlwaysRewardUser is true, a user who closes the ad before Moloco grants the
            // reward is still rewarded once.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                grantReward()
            }

            logger.d("Rewarded ad hidden for Moloco placement: $placementId")
            // Sent after any reward forwarding, so CloudX always sees onUserRewarded before
            // onAdHidden.
            listener?.onAdHidden()
        }
    }
}
