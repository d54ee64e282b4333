/*
 * Loads and shows a Mintegral bid interstitial for the CloudX SDK and turns the Mintegral SDK's
 * callbacks into CloudX listener events. load() checks that the SDK is initialized, reads the
 * placement and ad unit IDs from the server extras, checks the bid token, then creates a handler,
 * attaches a callback object and starts loading from the bid. The adapter and its inner listener
 * share the current handler and the CloudX listener. show() and isAdReady() depend on the handler
 * that load() stored. destroy() detaches and clears both, so later SDK callbacks reach no
 * listener.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

internal class MintegralInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    /**
     * Factory for the Mintegral bid handler.
     */
    private val createAdHandler: (context: Context, placementId: String, adUnitId: String) -> MBBidNewInterstitialHandler =
        { ctx, placementId, adUnitId ->
            // The handler is created with the application context.
            MBBidNewInterstitialHandler(ctx.applicationContext, placementId, adUnitId)
        },
) : CloudXInterstitialAdapter() {

    // The handler from the most recent load() that got past validation. It is null before any such
    // load and after destroy(); the inner listener also reads it to get the creative ID.
    private var adHandler: MBBidNewInterstitialHandler? = null

    // The checks run in order, and the first failure reports one error and returns before any
    // handler is created. Only a load that passes every check replaces adHandler.
    override fun load(params: CloudXAdapterLoadParams) {
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()

        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral placement ID is null or empty"
                )
            )
            return
        }

        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral ad unit ID is null or empty"
                )
            )
            return
        }

        // Only emptiness is checked here, so a whitespace-only token still goes on to loadFromBid.
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral bid token (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // The previous handler's callback is cleared before it is replaced, so a handler from an
        // earlier load() stops forwarding events. The new listener is set before loadFromBid so
        // that no load callback arrives while no listener is attached.
        val newHandler = createAdHandler(context, placementId, adUnitId)
        adHandler?.setInterstitialVideoListener(null)
        adHandler = newHandler
        newHandler.setInterstitialVideoListener(MintegralInterstitialListener(placementId))

        logger.d("Starting to load interstitial ad from bid for Mintegral placement: $placementId")
        newHandler.loadFromBid(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Attempting to show interstitial ad for Mintegral placement: $placementId")

        // Reading the field once means the null check, the readiness check and showFromBid all use
        // the same handler instance.
        val currentHandler = adHandler
        if (currentHandler == null) {
            logger.w("Interstitial ad handler is null")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad handler is null"
                )
            )
            return
        }

        // A handler that exists but whose bid is not ready yet is reported as not ready, and the
        // ad is not shown.
        if (!currentHandler.isBidReady) {
            logger.w("Interstitial ad is not ready to show (isBidReady=false)")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not ready to show (isBidReady=false)"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Mintegral placement: $placementId")
        currentHandler.showFromBid(params.activity)
    }

    // Returns false when no handler exists, which covers both before the first valid load() and
    // after destroy().
    override fun isAdReady(): Boolean {
        return adHandler?.isBidReady ?: false
    }

    // Nothing is destroyed inside the Mintegral SDK here. The handler's callback is detached and
    // the references are dropped, and because every CloudX event goes through listener?., any
    // callback that arrives afterward has no effect.
    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying interstitial ad for Mintegral placement: $placementId")
        adHandler?.setInterstitialVideoListener(null)
        adHandler = null
        listener = null
    }

    // An inner class, so each callback reads the adapter's adHandler and listener when it fires
    // rather than when it was created.
    private inner class MintegralInterstitialListener(
        private val placementId: String,
    ) : NewInterstitialListener {

        override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds) {
            logger.d("Interstitial campaign loaded for Mintegral placement: $placementId")
        }

        /**
         * onAdLoaded is reported only after the resources finish loading, not when the campaign
         * loads. If adHandler has since been cleared, the creative ID passed on is null.
         */
        override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds) {
            val creativeId = adHandler?.creativeIdWithUnitId
            logger.d("Interstitial ad resources loaded for Mintegral placement: $placementId, " +
                "creativeId: $creativeId")
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        override fun onResourceLoadFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
            logger.e("Interstitial ad failed to load for Mintegral placement $placementId: $errorMessage")
            listener?.onAdError(errorMessage.toMintegralError())
        }

        /**
         * A single Mintegral show event is reported to CloudX as both a display and an impression,
         * in that order.
         */
        override fun onAdShow(mBridgeIds: MBridgeIds) {
            logger.d("Interstitial ad displayed for Mintegral placement: $placementId")
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
            logger.e("Interstitial ad failed to show for Mintegral placement $placementId: $errorMessage")
            // A null message produces "[Mintegral] Ad display failed".
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${errorMessage ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdClicked(mBridgeIds: MBridgeIds) {
            logger.d("Interstitial ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }

        /**
         * The close callback is the only callback in this class that reports onAdHidden.
         */
        override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo?) {
            logger.d("Interstitial ad closed for Mintegral placement: $placementId")
            listener?.onAdHidden()
        }

        override fun onVideoComplete(mBridgeIds: MBridgeIds) {
            logger.d("Interstitial video complete for Mintegral placement: $placementId")
        }

        override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo?) {
            logger.w("Unexpected reward on interstitial ad (not supported): $rewardInfo")
            // onAdHidden is not called here; interstitials don't have rewards.
        }

        override fun onEndcardShow(mBridgeIds: MBridgeIds) {
            logger.d("Interstitial endcard displayed for Mintegral placement: $placementId")
        }
    }
}
