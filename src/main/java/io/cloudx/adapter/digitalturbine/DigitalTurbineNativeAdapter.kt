/*
 * Loads one Digital Turbine native ad for CloudX from adm. load checks the spot ID, applies the
 * mute state and creates a spot with a native unit controller whose events listener forwards
 * impressions and clicks, then loads adm. On success the content is wrapped in
 * DigitalTurbineCloudXNativeAd and passed on, but only if it has a title. destroy releases the
 * spot and clears the listener; the listener is volatile, so a read on another thread sees the
 * clear made by destroy.
 */
package io.cloudx.adapter.digitalturbine

import android.content.Context
import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.NativeAdContent
import com.fyber.inneractive.sdk.external.NativeAdEventsListener
import com.fyber.inneractive.sdk.external.NativeAdUnitController

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

internal class DigitalTurbineNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Held so destroy can release the spot; it is null before load, after a missing spot ID and
     * after destroy.
     */
    private var nativeSpot: InneractiveAdSpot? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val digitalTurbineSpotId = serverExtras.getDigitalTurbineSpotId()
        if (digitalTurbineSpotId.isNullOrEmpty()) {
            logger.e("Digital Turbine spot ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Digital Turbine spot ID is null or empty"))
            return
        }

        serverExtras.applyDigitalTurbineMuteState(logger)

        logger.d("Loading native ad for Digital Turbine spot: $digitalTurbineSpotId")

        // Only impressions and clicks are forwarded; this adapter reports no displayed or hidden
        // events.
        val unitController = NativeAdUnitController().apply {
            eventsListener = object : NativeAdEventsListener {
                override fun onAdImpression(spot: InneractiveAdSpot) {
                    logger.d("Native ad impression for Digital Turbine spot: $digitalTurbineSpotId")
                    listener?.onAdImpression()
                }

                override fun onAdClicked(spot: InneractiveAdSpot) {
                    logger.d("Native ad clicked for Digital Turbine spot: $digitalTurbineSpotId")
                    listener?.onAdClicked()
                }
            }
        }

        nativeSpot = InneractiveAdSpotManager.get().createSpot().apply {
            addUnitController(unitController)
            requestListener = object : InneractiveAdSpot.NativeAdRequestListener {
                // The wrapper keeps this content and reads its assets on every access, so the
                // loaded ad stays tied to this spot's content.
                override fun onInneractiveSuccessfulNativeAdRequest(spot: InneractiveAdSpot, content: NativeAdContent) {
                    // The title is the only required asset.
                    if (content.adTitle.isNullOrEmpty()) {
                        logger.e("Native ad response is missing required assets")
                        listener?.onAdError(
                            CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Native ad response is missing required assets")
                        )
                        return
                    }
                    logger.d("Native ad loaded for Digital Turbine spot: $digitalTurbineSpotId")
                    // No extras go with the loaded ad; the second argument is null.
                    listener?.onNativeAdLoaded(DigitalTurbineCloudXNativeAd(content, logger), null)
                }

                override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot, errorCode: InneractiveErrorCode?) {
                    logger.e("Native ad failed to load for spot $digitalTurbineSpotId with error: $errorCode")
                    listener?.onAdError(errorCode.toCloudXError())
                }
            }
        }

        // The result comes back through the native request listener set above.
        nativeSpot?.loadAd(adm)
    }

    /**
     * Does not depend on load having run; the spot ID is read only for the log line.
     */
    override fun destroy() {
        logger.d("Destroying native ad for Digital Turbine spot: ${serverExtras.getDigitalTurbineSpotId()}")
        nativeSpot?.destroy()
        nativeSpot = null
        // Dropping the listener means callbacks arriving after destroy reach no one.
        listener = null
    }
}
