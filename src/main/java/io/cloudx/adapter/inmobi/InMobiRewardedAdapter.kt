/*
 * Connects one InMobi ad, loaded as an interstitial, to the CloudX rewarded adapter contract. load
 * checks the SDK state and the placement ID from serverExtras, then builds an InMobiInterstitial
 * and loads it from the adm markup. show proceeds only once that instance reports ready. The
 * listener object turns InMobi callbacks into CloudXRewardedAdapterListener calls through the
 * nullable listener field, so destroy silences later callbacks. The listener's own flags decide
 * when the reward goes out, and each load starts them fresh.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * createInterstitial builds the InMobiInterstitial directly by default, and another factory can be
 * passed to supply a different instance with the same listener wiring.
 */
class InMobiRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
    private val rewardOnGrant: Boolean,
    private val createInterstitial: (context: Context, placementId: Long, listener: InterstitialAdEventListener) -> InMobiInterstitial = { ctx, placementId, adListener ->
        InMobiInterstitial(ctx, placementId, adListener)
    }
) : CloudXRewardedAdapter() {

    // Holds the instance from the latest load; it is assigned only after load() on it has
    // returned, and destroy clears it.
    private var interstitialAd: InMobiInterstitial? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Both early exits report through onAdError and return before interstitialAd is assigned,
        // so any earlier instance stays in place.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        // A missing key, a non-numeric string and a value such as 0 or -5 all end here, because
        // getInMobiPlacementId yields null for the first two.
        if (placementId == null || placementId <= 0) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading rewarded ad for InMobi placement: $placementId")

        // Set mute state if provided
        serverExtras.getInMobiIsMuted()?.let { isMuted ->
            InMobiSdk.setApplicationMuted(isMuted)
        }

        // Create InMobiInterstitial instance for rewarded ads
        interstitialAd = createInterstitial(
            context,
            placementId,
            createAdListener(placementId)
        ).apply {
            // The extras always carry sdkVersion under two keys, and they carry the partner name
            // only when one is set.
            setExtras(getInMobiExtras(sdkVersion))
        }.also {
            // The markup is passed as UTF-8 bytes, Kotlin's default charset for toByteArray, and
            // the result arrives later through onAdLoadSucceeded or onAdLoadFailed.
            it.load(adm.toByteArray())
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Attempting to show rewarded ad for InMobi placement: $placementId")

        val ad = interstitialAd
        // This check rejects a show before any load, a show after destroy cleared the reference,
        // and a show on an instance that is not ready.
        if (ad == null || !ad.isReady) {
            logger.w("Rewarded ad not ready to show for InMobi placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing rewarded ad for InMobi placement: $placementId")

        // Show ad
        ad.show()
    }

    override fun isAdReady(): Boolean {
        return interstitialAd?.isReady == true
    }

    override fun destroy() {
        logger.d("Destroying rewarded ad for InMobi placement: ${serverExtras.getInMobiPlacementId()}")
        // Clearing listener makes every later SDK callback log-only, because each forward goes
        // through listener?.
        interstitialAd = null
        listener = null
    }

    // A new listener object is built for each load, so hasGrantedReward and rewardForwarded both
    // start false for each ad.
    private fun createAdListener(
        inMobiPlacementId: Long
    ) = object : InterstitialAdEventListener() {
        // Set when InMobi reports unlocked rewards, and read at dismissal to decide whether a
        // deferred reward is due.
        var hasGrantedReward = false
        // Lets onUserRewarded fire at most once per listener, no matter which callback reaches
        // grantReward first.
        private val rewardForwarded = AtomicBoolean(false)

        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad fetch successful for InMobi placement: $inMobiPlacementId")
        }

        // The fetch callbacks only log; the CloudX listener hears of load results only through
        // onAdLoadSucceeded and onAdLoadFailed.
        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            logger.e("Rewarded ad fetch failed for InMobi placement $inMobiPlacementId: ${status.message}")
        }

        // The creative ID is forwarded in a Bundle, or as null when InMobi gives none or a blank
        // one.
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad loaded successfully for InMobi placement: $inMobiPlacementId")

            // Report successful ad load
            listener?.onAdLoaded(inMobiCreativeIdExtras(creativeId = info.creativeID))
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            logger.e("Rewarded ad failed to load for InMobi placement $inMobiPlacementId with error: ${status.message} (${status.statusCode})")

            // Convert InMobi error to CloudX error and report failure
            listener?.onAdError(status.convertToCloudXError())
        }

        override fun onAdWillDisplay(ad: InMobiInterstitial) {
            logger.d("Rewarded ad will display for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            logger.d("Rewarded ad displayed for InMobi placement: $inMobiPlacementId")

            // Report ad show
            listener?.onAdDisplayed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            logger.e("Rewarded ad failed to display for InMobi placement: $inMobiPlacementId")

            // Report ad show failure
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "Rewarded ad failed to display"
                )
            )
        }

        override fun onAdImpression(ad: InMobiInterstitial) {
            logger.d("Rewarded ad impression logged for InMobi placement: $inMobiPlacementId")

            // Report ad impression
            listener?.onAdImpression()
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
            logger.d("Rewarded ad rewards unlocked for InMobi placement: $inMobiPlacementId, rewards: $rewards")
            hasGrantedReward = true

            // With rewardOnGrant the reward goes out as soon as it is unlocked; otherwise it waits
            // for onAdDismissed. Example: with rewardOnGrant true, an unlock followed by a
            // dismissal gives one onUserRewarded here, and the later call returns early on
            // rewardForwarded.
            if (rewardOnGrant) {
                grantReward()
            }
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
            logger.d("Rewarded ad clicked for InMobi placement: $inMobiPlacementId")

            // Report ad click
            listener?.onAdClicked()
        }

        override fun onUserLeftApplication(ad: InMobiInterstitial) {
            logger.d("Rewarded ad left application for InMobi placement: $inMobiPlacementId")
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            logger.d("Rewarded ad dismissed for InMobi placement: $inMobiPlacementId")

            // shouldAlwaysRewardUser grants the reward at dismissal even when no unlock arrived.
            // With it false and no unlock, there is no reward, but onAdHidden still fires.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                grantReward()
            }
            // Always report ad hide
            listener?.onAdHidden()
        }

        private fun grantReward() {
            // Guard to prevent multiple reward calls
            if (!rewardForwarded.compareAndSet(false, true)) return

            logger.d("Rewarded user with reward for InMobi placement: $inMobiPlacementId")
            listener?.onUserRewarded(reward)
        }
    }
}
