/*
 * Creates a Moloco native ad object, loads the bid markup into it, and hands the result to CloudX.
 * load first requires Moloco to be initialized and a placement ID to be present; createNativeAd
 * then answers asynchronously. The created ad is stored in nativeAd and loaded with a single
 * NativeAdListener, which handles both the load result and the interactions. A callback counts as
 * stale when its ad is no longer nativeAd, which destroy sets to null. Both fields are volatile,
 * so these checks see writes made on other threads.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Loads one Moloco native ad from adm and hands CloudX a [MolocoCloudXNativeAd]. When the native ad
 * is shown inside an ad view, the impression is sent from prepareForInteraction.
 */
internal class MolocoNativeAdapter(
    private val serverExtras: Bundle,
    private val isNativeInAdView: Boolean,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Marks which ad is current: callbacks and the wrapped ad compare against it by identity
     * (===).
     */
    @Volatile
    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Checked before the placement ID, so nothing is created while the SDK is not ready.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty"))
            return
        }

        logger.d("Loading native ad for Moloco placement: $placementId")

        Moloco.createNativeAd(getMolocoMediationInfo(), placementId, null) { ad, createError ->
            if (ad == null) {
                // When neither an ad nor an error comes back, a generic internal error is reported
                // instead.
                val error = createError?.toCloudXError()
                    ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create native ad")
                logger.e("Native ad create failed for Moloco placement $placementId: ${error.message}")
                listener?.onAdError(error)
                return@createNativeAd
            }
            // destroy cleared the listener before Moloco created the ad, so the ad is released
            // here instead of being stored and loaded.
            if (listener == null) {
                ad.destroy()
                return@createNativeAd
            }
            // Stored before load is called, so the identity check in onAdLoadSuccess matches this
            // ad.
            nativeAd = ad
            // One listener serves the load and the ad's interactions.
            val adListener = NativeAdListener(placementId, ad)
            ad.interactionListener = adListener
            // The markup given to the adapter is what gets loaded; success or failure arrives on
            // adListener.
            ad.load(adm, adListener)
        }
    }

    override fun destroy() {
        logger.d("Destroying native ad for Moloco placement: ${serverExtras.getMolocoPlacementId()}")
        // The interaction listener is detached first, so the ad no longer holds the adapter's
        // inner listener when it is destroyed.
        nativeAd?.interactionListener = null
        nativeAd?.destroy()
        nativeAd = null
        listener = null
    }

    /**
     * An inner class, so it reads the adapter's nativeAd and listener when each callback fires; ad
     * is the instance it was created for.
     */
    private inner class NativeAdListener(private val placementId: String, private val ad: NativeAd) :
        AdLoad.Listener, NativeAd.InteractionListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            // A load for an ad that was destroyed or replaced meanwhile is dropped.
            if (ad !== nativeAd) {
                logger.w("Native ad load callback ignored for stale Moloco placement: $placementId")
                return
            }
            // Assets are read only after the load; a missing asset set or an empty title ends the
            // load with a missing-assets error.
            val assets = ad.assets
            if (assets == null || assets.title.isNullOrEmpty()) {
                logger.e("Native ad response is missing required assets")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Native ad response is missing required assets")
                )
                return
            }
            logger.d("Native ad loaded for Moloco placement: $placementId")
            // isCurrentAd lets the wrapper check later whether this ad is still the adapter's; for
            // example, it becomes false once destroy sets nativeAd to null. isNativeInAdView is
            // passed through as handleImpressionInPrepare.
            val cloudXAd = MolocoCloudXNativeAd(
                molocoNativeAd = ad,
                assets = assets,
                logger = logger,
                isCurrentAd = { nativeAd === ad },
                handleImpressionInPrepare = isNativeInAdView,
            )
            listener?.onNativeAdLoaded(cloudXAd, null)
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Native ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            // The Moloco error is mapped by toCloudXError; its description is only logged.
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        /**
         * Forwarded straight to the listener; after destroy the listener is null, so nothing is
         * passed on.
         */
        override fun onImpressionHandled() {
            logger.d("Native ad impression for Moloco placement: $placementId")
            listener?.onAdImpression()
        }

        override fun onGeneralClickHandled() {
            logger.d("Native ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
