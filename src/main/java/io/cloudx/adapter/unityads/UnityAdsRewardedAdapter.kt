/*
 * Adapts Unity Ads rewarded ads to the CloudX rewarded adapter contract. load checks that the SDK
 * is initialized and a placement ID exists, then loads by bid markup and keeps the result in
 * rewardedAd. That field is shared by show, isAdReady and destroy, and expiry, completion or
 * destroy clears it. show works only after a successful load and forwards each show callback to
 * the listener. The reward goes out at most once per show: on the grant callback when
 * rewardOnGrant is set, otherwise on completion.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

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
 * The listener is volatile and nullable because destroy drops it; every callback reaches it
 * through a safe call, so events that arrive after destroy go nowhere.
 */
class UnityAdsRewardedAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
    private val rewardOnGrant: Boolean
) : CloudXRewardedAdapter() {

    /**
     * A non-null value means an ad is ready. A successful load sets it; expiry, completion and
     * destroy clear it.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Passed on each load so Unity Ads sees the CloudX mediation layer and its SDK version.
     */
    private fun mediationInfo(): MediationInfo {
        return MediationInfo("cloudx", sdkVersion, "4.21.0.2")
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Without initialization no load is attempted, and the caller learns of it only through
        // onAdError.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Unity Ads SDK not initialized"
                )
            )

            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // A null ID and an empty ID both fail as invalid server extras.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads placement ID is null or empty"
                )
            )

            return
        }

        logger.d("Loading rewarded ad for Unity Ads placement: $placementId")

        // The adm string goes in as ad markup, so Unity Ads loads the ad that won the bid rather
        // than running its own waterfall.
        val loadConfig =
            LoadConfiguration.Builder(placementId).withAdMarkup(adm).withMediationInfo(mediationInfo())
                .build()

        RewardedAd.load(loadConfig, object : LoadListener<RewardedAd> {
            override fun onAdLoaded(loadedAd: RewardedAd?, error: UnityAdsError?) {
                // Success needs both a non-null ad and a null error; an ad paired with an error
                // counts as a failure.
                if (loadedAd != null && error == null) {
                    logger.d("Rewarded ad loaded for Unity Ads placement: $placementId")
                    this@UnityAdsRewardedAdapter.rewardedAd = loadedAd

                    // Clearing the field on expiry makes isAdReady false, and a later show reports
                    // ADAPTER_AD_NOT_READY instead of showing a stale ad.
                    loadedAd.setOnAdExpired {
                        logger.d("Rewarded ad expired for Unity Ads placement: $placementId")
                        this@UnityAdsRewardedAdapter.rewardedAd = null
                    }
                    listener?.onAdLoaded()
                } else {
                    logger.e("Rewarded ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // If Unity Ads gives no error object, a generic internal error is sent
                    // instead.
                    listener?.onAdError(
                        error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                            "[Unity Ads] Unknown load error"
                        )
                    )
                }
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The field is read once into a local, so the null check and the show call use the same ad
        // even if the field is cleared in between.
        val ad = rewardedAd
        if (ad == null) {
            logger.w("Rewarded ad not ready to show")

            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Rewarded ad is not loaded or ready to play"
                )
            )
            return
        }

        logger.d("Showing rewarded ad")
        val showConfig = ShowConfiguration.Builder().build()
        ad.show(params.activity, showConfig, object : RewardedShowListener {
            // The listener object is created per show, so this flag starts false for every show.
            var hasGrantedReward: Boolean = false

            // Ensures the reward is forwarded at most once per show
            private val rewardForwarded = AtomicBoolean(false)

            private fun grantReward() {
                // For example, with rewardOnGrant true, onRewarded grants first and the call from
                // onCompleted fails the compare-and-set, so onUserRewarded fires once.
                if (!rewardForwarded.compareAndSet(false, true)) {
                    return
                }
                logger.d("Rewarded user with reward for Unity Ads placement: ${serverExtras.getUnityAdsPlacementId()}")
                listener?.onUserRewarded(reward)
            }

            override fun onStarted(ad: RewardedAd) {
                logger.d("Rewarded ad shown")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(ad: RewardedAd) {
                logger.d("Rewarded ad clicked")
                listener?.onAdClicked()
            }

            // A failed show keeps rewardedAd and does not call onAdHidden.
            override fun onFailed(ad: RewardedAd, error: UnityAdsError) {
                logger.e("Rewarded ad failed to show: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }

            override fun onRewarded(ad: RewardedAd) {
                logger.d("Rewarded ad user earned reward")

                // Recorded even when rewardOnGrant is false, so onCompleted can still grant the
                // reward.
                hasGrantedReward = true

                if (rewardOnGrant) {
                    grantReward()
                }
            }

            override fun onCompleted(
                ad: RewardedAd,
                showFinishState: ShowFinishState
            ) {
                logger.d("Rewarded ad completed, state: $showFinishState, hasGrantedReward: $hasGrantedReward")

                // The reward is granted if it was earned, or if the server extras ask to always
                // reward. The finish state itself is only logged.
                if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) {
                    grantReward()
                }

                // The ad shows once, so it is cleared and a later show reports ADAPTER_AD_NOT_READY.
                this@UnityAdsRewardedAdapter.rewardedAd = null
                listener?.onAdHidden()
            }
        })
    }

    override fun isAdReady(): Boolean {
        return rewardedAd != null
    }

    /**
     * The ad is only dropped here; the Unity Ads object is not told to release anything.
     */
    override fun destroy() {
        logger.d("Destroying rewarded ad")
        rewardedAd = null
        listener = null
    }
}
