/*
 * Connects a Mintegral bid rewarded video to the CloudX rewarded adapter contract. load checks SDK
 * initialization, the placement ID, the ad unit ID and adm, and reports the first failing check
 * through the listener. It then builds a handler through the factory, attaches an inner listener
 * and calls loadFromBid. show and isAdReady rely on the handler stored by load and on its
 * isBidReady flag. The inner listener turns Mintegral callbacks into CloudX listener calls through
 * the nullable listener field, so once destroy clears that field, any later callbacks reach no
 * one.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Mintegral adapter for rewarded ads using bidding.
 *
 * Display path: adHandler.showFromBid(activity)
 *
 * Mintegral bid handler: MBBidRewardVideoHandler (loadFromBid / isBidReady / showFromBid)
 * Listener: RewardVideoListener (onShowFail(ids, errorMessage), onAdClose(ids, rewardInfo))
 */
internal class MintegralRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val createAdHandler: (Context, String, String) -> MBBidRewardVideoHandler = { context, placementId, unitId ->
        MBBidRewardVideoHandler(context.applicationContext, placementId, unitId)
    }
) : CloudXRewardedAdapter() {

    // Set only by load. It is null before the first load and after destroy, and show, isAdReady
    // and the inner listener all read it.
    private var adHandler: MBBidRewardVideoHandler? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // SDK must already be initialized
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized")
            )
            return
        }

        val mintegralPlacementId = serverExtras.getMintegralPlacementId()
        val mintegralAdUnitId = serverExtras.getMintegralAdUnitId()

        // The checks run in a fixed order and each one returns early, so only one error is
        // reported. For example, a missing placement ID together with an empty adm reports only
        // the placement error.
        if (mintegralPlacementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (mintegralAdUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        logger.d("Loading rewarded ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        val handler = createAdHandler(context, mintegralPlacementId, mintegralAdUnitId)
        // Detaching the old handler's listener before replacing it means a second load does not
        // leave the earlier handler holding this adapter's callback.
        adHandler?.setRewardVideoListener(null)
        adHandler = handler

        // The placement ID is captured only for log messages.
        val rewardVideoListener = MintegralRewardedVideoListener(mintegralPlacementId)
        handler.setRewardVideoListener(rewardVideoListener)

        logger.d("Starting to load rewarded ad from bid for Mintegral placement: $mintegralPlacementId")
        handler.loadFromBid(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val mintegralPlacementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show rewarded ad for Mintegral placement: $mintegralPlacementId")

        val handler = adHandler
        if (handler == null) {
            logger.w("Rewarded ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad handler is null")
            )
            return
        }

        // Having a handler is not enough. If the bid is not ready, ADAPTER_AD_NOT_READY is
        // reported and showFromBid is never called.
        if (!handler.isBidReady) {
            logger.w("Rewarded ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded ad is not ready to show (isBidReady=false)")
            )
            return
        }

        logger.d("Showing rewarded ad for Mintegral placement: $mintegralPlacementId")
        handler.showFromBid(params.activity)
    }

    override fun isAdReady(): Boolean {
        // The comparison with true turns a missing handler into false.
        return adHandler?.isBidReady == true
    }

    override fun destroy() {
        val mintegralPlacementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying rewarded ad for Mintegral placement: $mintegralPlacementId")

        adHandler?.setRewardVideoListener(null)
        adHandler = null
        // Clearing the listener turns every later inner-listener call into a no-op, because each
        // one goes through listener?.
        listener = null
    }

    /**
     * Mintegral RewardVideoListener implementation for rewarded video ads.
     */
    private inner class MintegralRewardedVideoListener(
        private val placementId: String
    ) : RewardVideoListener {

        override fun onLoadSuccess(ids: MBridgeIds?) {
            // A campaign load is only logged, and CloudX hears onAdLoaded only after
            // onVideoLoadSuccess.
            logger.d("Rewarded campaign loaded for Mintegral placement: $placementId")
        }

        override fun onVideoLoadSuccess(ids: MBridgeIds?) {
            // This reads the current outer handler, so after destroy it yields null and
            // mintegralCreativeIdExtras receives a null creative ID.
            val creativeId = adHandler?.creativeIdWithUnitId

            logger.d("Rewarded video loaded for Mintegral placement: $placementId, creativeId: $creativeId")

            listener?.onAdLoaded(
                mintegralCreativeIdExtras(creativeId)
            )
        }

        override fun onVideoLoadFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Rewarded video failed to load for Mintegral placement $placementId: $errorMessage")

            // The error message may be null, and its conversion is left to toMintegralError.
            listener?.onAdError(
                errorMessage.toMintegralError()
            )
        }

        override fun onAdShow(ids: MBridgeIds?) {
            logger.d("Rewarded ad displayed for Mintegral placement: $placementId")
            // A single onAdShow reports both the display and the impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Rewarded ad failed to show for Mintegral placement $placementId: $errorMessage")

            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMessage ?: "Ad display failed"}"
                )
            )
        }

        override fun onVideoAdClicked(ids: MBridgeIds?) {
            logger.d("Rewarded ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
            // A missing rewardInfo counts as an incomplete view.
            val isCompleteView = rewardInfo?.isCompleteView ?: false

            logger.d("Rewarded ad closed for Mintegral placement: $placementId, isCompleteView: $isCompleteView")

            // Call onUserRewarded when user completes the view, or when serverExtras opts into unconditional rewards
            if (isCompleteView || serverExtras.shouldAlwaysRewardUser()) {
                // The reward is the one passed to the constructor. A skipped video with no opt-in
                // produces only onAdHidden.
                listener?.onUserRewarded(reward)
            }

            // onAdHidden is sent on every close and always after any reward callback.
            listener?.onAdHidden()
        }

        override fun onVideoComplete(ids: MBridgeIds?) {
            // Completion is only logged, and the reward decision waits for onAdClose.
            logger.d("Rewarded video complete for Mintegral placement: $placementId")
        }

        override fun onEndcardShow(ids: MBridgeIds?) {
            // The endcard is only logged and is not forwarded to CloudX.
            logger.d("Rewarded endcard displayed for Mintegral placement: $placementId")
        }
    }
}
