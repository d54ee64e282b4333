/*
 * Adapts a Digital Turbine fullscreen rewarded ad to the CloudX rewarded adapter contract. load
 * checks the spot ID from server extras and nests a video content controller inside a unit
 * controller inside a spot, with listeners attached, then loads the markup. show passes the
 * activity to the spot's selected unit controller once the spot is ready. SDK callbacks become
 * CloudX listener calls. Two atomic flags, shared by the reward and dismissal callbacks, let
 * onUserRewarded fire at most once per load, either when the reward is granted or when the ad is
 * dismissed, depending on rewardOnGrant.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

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
 * listener is mutable so destroy can drop it, after which any later SDK callback reaches no one.
 * rewardOnGrant decides whether the reward is forwarded as soon as the SDK grants it or only on
 * dismissal.
 */
internal class DigitalTurbineRewardedAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val reward: CloudXReward,
    private var listener: CloudXRewardedAdapterListener?,
    private val logger: CloudXLogger,
    private val rewardOnGrant: Boolean,
) : CloudXRewardedAdapter() {

    private var rewardedSpot: InneractiveAdSpot? = null
    /**
     * rewardEarned records that the SDK granted a reward for the current ad. rewardForwarded
     * records that onUserRewarded was already sent. Both are cleared by load and destroy.
     */
    internal val rewardEarned = AtomicBoolean(false)
    internal val rewardForwarded = AtomicBoolean(false)

    override fun load(params: CloudXAdapterLoadParams) {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        // On a missing ID the method returns before the flags are reset or a new spot is made, so
        // a spot from an earlier load is left in place.
        if (digitalTurbineSpotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Digital Turbine spot ID is null or empty"))
            return
        }

        serverExtras.applyDigitalTurbineMuteState(logger)
        // Clearing both flags keeps a reward earned on a previous ad from being forwarded, or
        // blocked, for this one.
        rewardEarned.set(false)
        rewardForwarded.set(false)

        logger.d("Loading rewarded for Digital Turbine spot: $digitalTurbineSpotId")

        val fullscreenVideoContentController = InneractiveFullscreenVideoContentController().apply {
            eventsListener = object : VideoContentListener {
                override fun onProgress(totalDurationMillis: Int, positionMillis: Int) = Unit

                override fun onCompleted() = Unit

                // A player failure is reported as a display error followed by onAdHidden, so the
                // caller treats the ad as closed.
                @Deprecated("Deprecated in Java")
                override fun onPlayerError() {
                    logger.e("Rewarded video player error for spot: $digitalTurbineSpotId")
                    listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Rewarded video player error"))
                    listener?.onAdHidden()
                }
            }
        }

        val unitController = InneractiveFullscreenUnitController().apply {
            addContentController(fullscreenVideoContentController)
            eventsListener = createEventsListener(digitalTurbineSpotId)
            rewardedListener = createRewardedListener(digitalTurbineSpotId)
        }

        // A spot from an earlier load on this adapter is destroyed before it is replaced.
        rewardedSpot?.destroy()
        // The spot owns the unit controller and reaches the listeners through it. requestListener
        // reports the outcome of the loadAd call below.
        rewardedSpot = InneractiveAdSpotManager.get().createSpot().apply {
            addUnitController(unitController)
            requestListener = object : InneractiveAdSpot.RequestListener {
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                    logger.d("Rewarded loaded for Digital Turbine spot: $digitalTurbineSpotId")
                    listener?.onAdLoaded()
                }

                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode?) {
                    logger.e("Rewarded failed to load for spot $digitalTurbineSpotId with error: $errorCode")
                    listener?.onAdError(errorCode.toCloudXError())
                }
            }
        }

        // adm is the markup for this spot to load. Readiness is later read from the spot's
        // isReady.
        rewardedSpot?.loadAd(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        logger.d("Attempting to show rewarded for Digital Turbine spot: $digitalTurbineSpotId")

        val spot = rewardedSpot
        // If the selected controller is missing or not a fullscreen one, the safe cast yields null
        // and the elvis branch reports an internal error instead of showing.
        if (spot != null && spot.isReady) {
            (spot.selectedUnitController as? InneractiveFullscreenUnitController)?.show(params.activity)
                ?: listener?.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Missing fullscreen unit controller"))
        } else {
            logger.w("Rewarded not ready to show for spot: $digitalTurbineSpotId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Rewarded is not ready"))
        }
    }

    override fun isAdReady(): Boolean {
        // Comparing with true turns a null spot into false.
        return rewardedSpot?.isReady == true
    }

    override fun destroy() {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        logger.d("Destroying rewarded for Digital Turbine spot: $digitalTurbineSpotId")

        // Clearing the listener and flags after destroying the spot leaves the adapter as it was
        // before the first load.
        rewardedSpot?.destroy()
        rewardedSpot = null
        listener = null
        rewardEarned.set(false)
        rewardForwarded.set(false)
    }

    private fun createRewardedListener(digitalTurbineSpotId: String): InneractiveFullScreenAdRewardedListener {
        return InneractiveFullScreenAdRewardedListener {
            logger.d("Rewarded earned for Digital Turbine spot: $digitalTurbineSpotId")
            rewardEarned.set(true)
            // With rewardOnGrant false, only rewardEarned is set here, and the reward is forwarded
            // later, when the ad is dismissed.
            if (rewardOnGrant) {
                grantReward(digitalTurbineSpotId)
            }
        }
    }

    private fun grantReward(digitalTurbineSpotId: String) {
        // Only the first caller wins. Example: with rewardOnGrant true, the grant callback
        // forwards the reward and sets the flag. Dismissal then calls this again, compareAndSet
        // fails, and no second reward is sent.
        if (!rewardForwarded.compareAndSet(false, true)) {
            return
        }
        logger.d("Rewarded user with reward for Digital Turbine spot: $digitalTurbineSpotId")
        listener?.onUserRewarded(reward)
    }

    private fun createEventsListener(digitalTurbineSpotId: String): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(spot: InneractiveAdSpot, impressionData: ImpressionData?) {
                logger.d("Rewarded shown for Digital Turbine spot: $digitalTurbineSpotId")
                // When impressionData is null, the creative ID passed on is null.
                val extras = digitalTurbineCreativeIdExtras(impressionData?.creativeId)
                // Displayed and impression are both sent from this single callback, always in that
                // order.
                listener?.onAdDisplayed(extras)
                listener?.onAdImpression(extras)
            }

            /**
             * The overload without impression data reports nothing, so displayed and impression
             * come only from the overload above.
             */
            override fun onAdImpression(spot: InneractiveAdSpot) = Unit
            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) = Unit
            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) = Unit

            override fun onAdClicked(spot: InneractiveAdSpot) {
                logger.d("Rewarded clicked for Digital Turbine spot: $digitalTurbineSpotId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed(spot: InneractiveAdSpot) {
                logger.d("Rewarded dismissed for Digital Turbine spot: $digitalTurbineSpotId")
                // The reward is forwarded before onAdHidden, either because it was earned or
                // because server extras ask to always reward. Example: with rewardOnGrant false
                // and a reward earned, it is sent here. With rewardOnGrant true, it was already
                // sent, so grantReward returns early.
                if (rewardEarned.get() || serverExtras.shouldAlwaysRewardUser()) {
                    grantReward(digitalTurbineSpotId)
                }
                listener?.onAdHidden()
            }

            /**
             * A display error is reported as a failure followed by onAdHidden. No reward is
             * forwarded on this path.
             */
            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                displayError: InneractiveUnitController.AdDisplayError?,
            ) {
                logger.e("Rewarded display error for spot $digitalTurbineSpotId: $displayError")
                listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Rewarded display error: $displayError"))
                listener?.onAdHidden()
            }
        }
    }
}
