package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

/**
 * Moloco adapter for banner and MREC (Medium Rectangle) ads.
 *
 * This adapter uses Moloco's [Moloco.createBanner] for banner ads and
 * [Moloco.createMREC] for MREC ads. It handles ad loading,
 * display events, and error reporting.
 *
 * @param context Android Context (unused)
 * @param adUnitId Placement ID sent by CloudX (unused)
 * @param serverExtras Contains the Moloco-specific placement ID
 * @param adm Ad markup passed to the Moloco banner on load
 * @param adViewSize Size of the ad (BANNER or MREC)
 * @param listener CloudX listener for ad lifecycle callbacks
 * @param logger CloudX logger for debugging
 */
internal class MolocoAdViewAdapter(
    context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    private val context: Context = context
    private var banner: Banner? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Check if initializer completed successfully
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized")
            )
            return
        }

        // Validate placement ID
        val placementId = serverExtras.getMolocoPlacementId()

        // An empty placement ID is rejected the same way as a missing one, and no banner is
        // created.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty")
            )
            return
        }

        logger.d("Loading $adViewSize ad for Moloco placement: $placementId")

        // On successful creation, keep the banner and start loading it with the ad markup, unless
        // destroy already ran.
        val createAdCallback: (Banner?, MolocoAdError.AdCreateError?) -> Unit = { banner, error ->
            if (banner == null) {
                // If Moloco returns neither a banner nor an error, an internal-error code is
                // reported instead, so the listener still receives a failure.
                val cloudxError = error?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create banner")
                logger.e("Banner ad create failed for Moloco placement $placementId: ${cloudxError.message}")
                listener?.onAdError(cloudxError)
            } else if (listener == null) {
                // destroy cleared the listener before Moloco created the banner, so the banner is
                // released here instead of being stored and loaded.
                banner.destroy()
            } else {
                // Stored before loading starts so that onAdLoadSuccess can hand this view to the
                // listener. It is also the reference that destroy detaches and releases.
                this.banner = banner
                val molocoListener = createListener(placementId)
                // One BannerListener instance acts as both the show listener and the load
                // listener, so every event for this banner is logged under the same placement ID.
                banner.setAdShowListener(molocoListener)
                banner.load(adm, molocoListener)
            }
        }

        // Call createBanner or createMREC based on ad view size
        if (adViewSize == CloudXAdViewSize.MREC) {
            Moloco.createMREC(
                getMolocoMediationInfo(),
                placementId,
                null,
                createAdCallback
            )
        } else {
            Moloco.createBanner(
                getMolocoMediationInfo(),
                placementId,
                null,
                createAdCallback
            )
        }
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying $adViewSize ad for Moloco placement: $placementId")
        // The show listener is detached before destroy, so later show, click or hidden events are
        // no longer routed to BannerListener.
        banner?.setAdShowListener(null)
        banner?.destroy()
        banner = null
        // After this, every `listener?.` call in pending callbacks does nothing.
        listener = null
    }

    private fun createListener(placementId: String) = BannerListener(placementId)

    private inner class BannerListener(private val placementId: String) :
        AdLoad.Listener, BannerAdShowListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Banner ad loaded for Moloco placement: $placementId")
            // The banner is stored by the create callback before loading starts,
            // so a missing banner here is reported as an invalid load state.
            val loadedBanner = banner
            if (loadedBanner != null) {
                listener?.onAdLoaded(loadedBanner)
            } else {
                val message = "Moloco onAdLoadSuccess fired but banner was null (placement: $placementId)"
                logger.e(message)
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(message)
                )
            }
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Banner ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Banner ad displayed for Moloco placement: $placementId")
            // A successful show is reported as both displayed and an impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Banner ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // Show failures pass true to toCloudXError, while load failures use the default.
            listener?.onAdError(molocoAdError.toCloudXError(true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Banner ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Banner ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
