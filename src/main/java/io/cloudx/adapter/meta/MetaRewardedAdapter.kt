/*
 * Wraps a Meta rewarded interstitial ad behind the CloudX rewarded adapter contract. load reads
 * the placement ID from the server extras, builds a new ad carrying the bid markup, and forwards
 * each Meta callback to the CloudX listener. show and isAdReady check that the stored ad is loaded
 * and not invalidated before using it. destroy releases the ad and clears the listener, so
 * callbacks that arrive later are dropped. The onAdHiddenCalled flag is cleared on each load, so
 * each loaded ad can report hidden once.
 */
package io.cloudx.adapter.meta

import android.content.Context
import android.os.Bundle
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedInterstitialAd
import com.facebook.ads.RewardedInterstitialAdExtendedListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

internal class MetaRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXRewardedAdapter() {

    /**
     * Holds the ad from the latest load that passed the placement check; it is null before any
     * load and after destroy, and show and isAdReady read it.
     */
    private var ad: RewardedInterstitialAd? = null

    /**
     * Set by whichever of the closed or activity-destroyed callbacks runs first, and cleared at
     * the start of load; it is atomic because the two callbacks race for it.
     */
    private val onAdHiddenCalled = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getMetaPlacementId()

        // An empty ID is rejected the same as null, and load returns before any ad is created, so
        // ad keeps whatever it held before.
        if (placementId.isNullOrEmpty()) {
            logger.e("Meta placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Meta placement ID is null or empty"
                )
            )
            return
        }

        // Cleared only after the placement check passes, so a new ad can report hidden even if the
        // previous ad already did.
        onAdHiddenCalled.set(false)
        logger.d("Loading rewarded ad for Meta placement: $placementId")

        val rewardedInterstitialAd = RewardedInterstitialAd(context, placementId)
        // An ad from an earlier load on this adapter is destroyed before it is replaced.
        ad?.destroy()
        ad = rewardedInterstitialAd

        // The bid markup adm is attached through withBid; the callbacks capture placementId only
        // for their log lines.
        rewardedInterstitialAd.loadAd(
            rewardedInterstitialAd.buildLoadAdConfig()
                .withAdListener(object : RewardedInterstitialAdExtendedListener {
                    override fun onError(metaAd: Ad?, error: AdError?) {
                        logger.e(
                            "Rewarded ad error for Meta placement $placementId with error: ${error?.errorMessage} (${error?.errorCode})"
                        )
                        // error is nullable, and toCloudXError is called on it directly, so a null
                        // error still yields a value for onAdError.
                        listener?.onAdError(error.toCloudXError())
                    }

                    override fun onAdLoaded(metaAd: Ad?) {
                        logger.d("Rewarded ad loaded successfully for Meta placement: $placementId")
                        listener?.onAdLoaded()
                    }

                    override fun onAdClicked(metaAd: Ad?) {
                        logger.d("Rewarded ad clicked for Meta placement: $placementId")
                        listener?.onAdClicked()
                    }

                    override fun onLoggingImpression(metaAd: Ad?) {
                        logger.d("Rewarded ad impression logged for Meta placement: $placementId")
                        listener?.onAdImpression()
                    }

                    // The reward passed in at construction is reported unchanged; the callback
                    // itself carries no reward data.
                    override fun onRewardedInterstitialCompleted() {
                        logger.d("Rewarded ad completed for Meta placement: $placementId")
                        // Rewarded
                        listener?.onUserRewarded(reward)
                    }

                    override fun onRewardedInterstitialClosed() {
                        logger.d("Rewarded ad closed for Meta placement: $placementId")

                        // Both closed and activity-destroyed callbacks report hiding; notify only once.
                        if (onAdHiddenCalled.compareAndSet(false, true)) {
                            // Hidden
                            listener?.onAdHidden()
                        }
                    }

                    override fun onRewardedInterstitialActivityDestroyed() {
                        logger.d("Rewarded ad Activity destroyed for Meta placement: $placementId")

                        // Both closed and activity-destroyed callbacks report hiding; notify only once.
                        if (onAdHiddenCalled.compareAndSet(false, true)) {
                            // Hidden
                            listener?.onAdHidden()
                        }
                    }
                })
                .withBid(adm).build()
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Attempting to show rewarded ad for Meta placement: $metaPlacementId")
        // Copied to a local val so the null check and the calls after it all use one reference
        // while the property is a mutable var.
        val ad = ad
        // Case split: a loaded but invalidated ad yields ADAPTER_AD_EXPIRED, while a null or
        // unloaded ad yields ADAPTER_AD_NOT_READY.
        if (ad != null && ad.isAdLoaded) {
            if (ad.isAdInvalidated) {
                logger.w("Rewarded ad invalidated for Meta placement: $metaPlacementId")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                        "Rewarded ad is invalidated"
                    )
                )
                return
            }
            logger.d("Showing rewarded ad for Meta placement: $metaPlacementId")
            ad.show()
            // Displayed is reported as soon as show() returns, not from a Meta callback.
            listener?.onAdDisplayed()
        } else {
            logger.w("Rewarded ad not ready to show for Meta placement: $metaPlacementId (ad not loaded)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded"
                )
            )
        }
    }

    override fun isAdReady(): Boolean {
        val ad = ad
        // Uses the same three checks as show, so true here means show would reach ad.show().
        return ad != null && ad.isAdLoaded && !ad.isAdInvalidated
    }

    override fun destroy() {
        val metaPlacementId = serverExtras.getMetaPlacementId()
        logger.d("Destroying rewarded ad for Meta placement: $metaPlacementId")
        ad?.destroy()
        ad = null
        // Each forwarded callback goes through listener?, so clearing it turns later Meta events
        // into no-ops.
        listener = null
    }
}
