/*
 * Wraps a Vungle RewardedAd in the CloudX rewarded adapter contract and relays the Vungle SDK
 * callbacks to the CloudX listener. load reads the placement id from serverExtras, builds the ad,
 * attaches a callback object from createAdListener and loads it with the adm markup. show later
 * plays that same stored instance on the given activity, so load must run first. The rewardedAd
 * and listener fields are shared by these calls and the callback object, and destroy clears both.
 * Whether and when the reward is forwarded is decided inside the callback object from
 * rewardOnGrant, the SDK reward callback and a server extra.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.VungleMediationLogger
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

class VungleRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    @Volatile private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean
) : CloudXRewardedAdapter() {

    /**
     * Set in load before the SDK load starts and read by show and isAdReady; null means no load
     * has happened yet or destroy has run.
     */
    private var rewardedAd: RewardedAd? = null

    private companion object {
        @Deprecated("Vungle adapter ad format override.")
        const val AdapterAdFormat = "CloudXRewardedAdapter"
    }

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getVunglePlacementId()

        // A missing or empty placement id ends the load with an invalid-server-extras error, and
        // no ad is created.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Vungle placement: $placementId")

        val ad = RewardedAd(
            context,
            placementId,
            AdConfig(),
        )
        // Stored before loading starts so that show and isAdReady can see this instance.
        rewardedAd = ad
        ad.apply {
            // Attached before load(adm) is called so the SDK's load result reaches this adapter's
            // callbacks.
            adListener = createAdListener(placementId)

            adapterAdFormat = AdapterAdFormat

            load(adm)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Attempting to show rewarded ad for Vungle placement: $placementId")

        // Copied to a local so the null check and play use the same reference even if destroy
        // clears the field in between.
        val theAd = rewardedAd
        if (theAd == null) {
            logger.w("Rewarded ad not ready to show for Vungle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not loaded or ready to play")
            )
            VungleMediationLogger.logError(null, "Rewarded ad instance is null: $placementId")
            return
        }

        logger.d("Showing rewarded ad for Vungle placement: $placementId")
        theAd.play(params.activity)
    }

    /**
     * True only when an ad exists and the SDK says it can play; a null ad gives null == true,
     * which is false.
     */
    override fun isAdReady(): Boolean =
        rewardedAd?.canPlayAd() == true

    override fun destroy() {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying rewarded ad for Vungle placement: $placementId")

        // Detaching the SDK listener stops this ad's callbacks, and nulling listener silences any
        // callback object that still fires.
        rewardedAd?.adListener = null
        rewardedAd = null
        listener = null
    }

    /**
     * Each call builds a fresh callback object, so the reward flags are tracked separately for
     * each loaded ad.
     */
    private fun createAdListener(vunglePlacementId: String) = object : RewardedAdListener {

        // Set when the SDK reports a reward; onAdEnd reads it to forward a reward that was not
        // sent on grant.
        var hasGrantedReward = false
        // Guards grantReward so onUserRewarded fires at most once per callback object, even when
        // both onAdRewarded and onAdEnd call it.
        private val rewardForwarded = AtomicBoolean(false)

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("Rewarded ad loaded successfully for Vungle placement: $vunglePlacementId")
            listener?.onAdLoaded(baseAd.vungleCreativeIdExtras())
        }

        override fun onAdFailedToLoad(
            baseAd: BaseAd,
            adError: VungleError
        ) {
            logger.e(
                "Rewarded ad failed to load for Vungle placement $vunglePlacementId with error: " +
                        "${adError.errorMessage} (${adError.code})"
            )
            listener?.onAdError(
                adError.convertToCloudXError(),
                adError.assetDownloadFailureExtras()
            )
        }

        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Rewarded ad started for Vungle placement: $vunglePlacementId")
        }

        // Both displayed and impression are signalled from the single SDK impression callback, in
        // that order.
        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Rewarded ad impression logged for Vungle placement: $vunglePlacementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdFailedToPlay(
            baseAd: BaseAd,
            adError: VungleError
        ) {
            logger.e(
                "Rewarded ad failed to play for Vungle placement $vunglePlacementId with error: " +
                        "${adError.errorMessage} (${adError.code})"
            )
            // isAdPresentError = true makes code 210 map to ADAPTER_AD_NOT_READY instead of
            // ADAPTER_INVALID_LOAD_STATE.
            listener?.onAdError(
                adError.convertToCloudXError(isAdPresentError = true),
                adError.assetDownloadFailureExtras()
            )
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Rewarded ad clicked for Vungle placement: $vunglePlacementId")
            listener?.onAdClicked()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Rewarded ad left application for Vungle placement: $vunglePlacementId")
        }

        override fun onAdRewarded(baseAd: BaseAd) {
            logger.d("User rewarded for Vungle placement: $vunglePlacementId")
            hasGrantedReward = true
            // With rewardOnGrant false the reward waits for onAdEnd.
            if (rewardOnGrant) grantReward()
        }

        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Rewarded ad ended for Vungle placement: $vunglePlacementId")
            // Example: with rewardOnGrant false and a prior onAdRewarded, the reward is forwarded
            // here, before onAdHidden. With shouldAlwaysRewardUser true it is forwarded even
            // without onAdRewarded. If the reward was already sent on grant, the compareAndSet
            // makes this call a no-op.
            if (hasGrantedReward || serverExtras.shouldAlwaysRewardUser()) grantReward()
            listener?.onAdHidden()
        }

        private fun grantReward() {
            if (rewardForwarded.compareAndSet(false, true)) {
                logger.d("Rewarded user with reward for Vungle placement: $vunglePlacementId")
                listener?.onUserRewarded(reward)
            }
        }
    }
}
