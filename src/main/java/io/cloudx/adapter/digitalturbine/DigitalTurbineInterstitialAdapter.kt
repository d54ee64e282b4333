/*
 * Loads and shows one Digital Turbine fullscreen interstitial for CloudX from the bid markup adm.
 * load first checks the spot ID in the server extras and applies the mute state. It then nests a
 * video content controller inside a fullscreen unit controller inside a new ad spot, and asks the
 * spot to load adm; the spot's request listener reports loaded or failed. show goes ahead only
 * when the spot reports ready, and destroy releases the spot and drops the listener. Every outcome
 * reaches CloudX through the listener, which may be null, so each call on it is null-safe.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * The listener is a var so that destroy can clear it; the other constructor values stay fixed for
 * the adapter's life.
 */
internal class DigitalTurbineInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set by load and cleared by destroy; while it is null, isAdReady is false and show reports
     * not ready.
     */
    private var interstitialSpot: InneractiveAdSpot? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        // Fails fast before any spot is created, so isAdReady stays false and show reports not
        // ready.
        if (digitalTurbineSpotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Digital Turbine spot ID is null or empty"))
            return
        }

        // Applied on every load, before the new spot is created and asked to load adm.
        serverExtras.applyDigitalTurbineMuteState(logger)

        logger.d("Loading interstitial for Digital Turbine spot: $digitalTurbineSpotId")

        // The video controller reacts only to player errors; progress and completion callbacks do
        // nothing.
        val fullscreenVideoContentController = InneractiveFullscreenVideoContentController().apply {
            eventsListener = object : VideoContentListener {
                override fun onProgress(totalDurationMillis: Int, positionMillis: Int) = Unit

                override fun onCompleted() = Unit

                @Deprecated("Deprecated in Java")
                override fun onPlayerError() {
                    logger.e("Interstitial video player error for spot: $digitalTurbineSpotId")
                    // Player errors are reported as a display failure followed by hidden, so the
                    // caller treats the ad as closed.
                    listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Interstitial video player error"))
                    listener?.onAdHidden()
                }
            }
        }

        // The unit controller carries the video controller and the fullscreen events listener,
        // which reports impressions, clicks, dismissal and display errors.
        val unitController = InneractiveFullscreenUnitController().apply {
            addContentController(fullscreenVideoContentController)
            eventsListener = createEventsListener(digitalTurbineSpotId)
        }

        // A spot from an earlier load on this adapter is destroyed before it is replaced.
        interstitialSpot?.destroy()
        interstitialSpot = InneractiveAdSpotManager.get().createSpot().apply {
            addUnitController(unitController)
            requestListener = object : InneractiveAdSpot.RequestListener {
                // Success only reports loaded; whether the ad can be shown is checked later
                // through spot.isReady.
                override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot) {
                    logger.d("Interstitial loaded for Digital Turbine spot: $digitalTurbineSpotId")
                    listener?.onAdLoaded()
                }

                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode?) {
                    logger.e("Interstitial failed to load for spot $digitalTurbineSpotId with error: $errorCode")
                    // The nullable error code is mapped as it is, with no null check here.
                    listener?.onAdError(errorCode.toCloudXError())
                }
            }
        }

        // The spot loads the markup from the bid; the result arrives later through the request
        // listener.
        interstitialSpot?.loadAd(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        // The spot ID is read here only for logging; a missing ID means load never created a spot,
        // so the readiness check below already covers it.
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        logger.d("Attempting to show interstitial for Digital Turbine spot: $digitalTurbineSpotId")

        val spot = interstitialSpot
        // A null spot (no load yet, a missing spot ID, or after destroy) and a spot that is not
        // ready both end in the not-ready error. When the selected unit controller is missing or
        // is not a fullscreen controller, the elvis branch reports an internal error instead of
        // showing.
        if (spot != null && spot.isReady) {
            (spot.selectedUnitController as? InneractiveFullscreenUnitController)?.show(params.activity)
                ?: listener?.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Missing fullscreen unit controller"))
        } else {
            logger.w("Interstitial not ready to show for spot: $digitalTurbineSpotId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial is not ready"))
        }
    }

    override fun isAdReady(): Boolean {
        // False when load never created a spot or after destroy.
        return interstitialSpot?.isReady == true
    }

    /**
     * Calling destroy before any load, or twice, does nothing beyond logging, because each step is
     * null-safe.
     */
    override fun destroy() {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        logger.d("Destroying interstitial for Digital Turbine spot: $digitalTurbineSpotId")

        interstitialSpot?.destroy()
        interstitialSpot = null
        // Dropping the listener means callbacks arriving after destroy reach no one.
        listener = null
    }

    /**
     * Built once per load and captures the spot ID for log lines; each callback reads the
     * adapter's listener field when it fires, not when this object is built.
     */
    private fun createEventsListener(digitalTurbineSpotId: String): InneractiveFullscreenAdEventsListenerWithImpressionData {
        return object : InneractiveFullscreenAdEventsListenerWithImpressionData {
            override fun onAdImpression(spot: InneractiveAdSpot, impressionData: ImpressionData?) {
                logger.d("Interstitial shown for Digital Turbine spot: $digitalTurbineSpotId")
                // The same creative-ID extras feed both the displayed and impression events.
                val extras = digitalTurbineCreativeIdExtras(impressionData?.creativeId)
                listener?.onAdDisplayed(extras)
                listener?.onAdImpression(extras)
            }

            // Only the overload carrying impression data reports display and impression.
            override fun onAdImpression(spot: InneractiveAdSpot) = Unit
            override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot) = Unit
            override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot) = Unit

            override fun onAdClicked(spot: InneractiveAdSpot) {
                logger.d("Interstitial clicked for Digital Turbine spot: $digitalTurbineSpotId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed(spot: InneractiveAdSpot) {
                logger.d("Interstitial dismissed for Digital Turbine spot: $digitalTurbineSpotId")
                listener?.onAdHidden()
            }

            /**
             * Sends the same pair as onPlayerError, in the same order, so the caller has one close
             * path for both kinds of failure.
             */
            override fun onAdEnteredErrorState(
                spot: InneractiveAdSpot,
                displayError: InneractiveUnitController.AdDisplayError?,
            ) {
                logger.e("Interstitial display error for spot $digitalTurbineSpotId: $displayError")
                listener?.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Interstitial display error: $displayError"))
                listener?.onAdHidden()
            }
        }
    }
}
