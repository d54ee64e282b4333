/*
 * Connects the Moloco SDK's interstitial ad to the CloudX interstitial adapter contract and
 * reports each outcome through the CloudX listener. load first checks that Moloco is initialized
 * and that the server extras hold a placement ID. It then asks Moloco to create the ad
 * asynchronously, and in that callback stores the ad and an inner listener before loading the ad
 * markup. That one inner listener object receives both load and show callbacks from Moloco and
 * forwards them. show needs both stored fields set and the ad loaded, so it must follow a
 * successful load; destroy clears all three references, after which later callbacks reach no one.
 */
package io.cloudx.adapter.moloco

import android.content.Context
import android.os.Bundle

import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

internal class MolocoInterstitialAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger
) : CloudXInterstitialAdapter() {

    /**
     * Set only inside the create callback and cleared by destroy; show and isAdReady read it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * The same object given to ad.load is reused for ad.show, so show events go through the same
     * forwarding code as load events.
     */
    private var showListener: InterstitialAdListener? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Checked before anything else; on failure no create request is made and
        // ADAPTER_NOT_INITIALIZED is reported.
        if (!Moloco.isInitialized()) {
            logger.e("Moloco SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Moloco SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMolocoPlacementId()
        // Both a missing ID and an empty string are rejected with an invalid-server-extras error.
        if (placementId.isNullOrEmpty()) {
            logger.e("Moloco placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Moloco placement ID is null or empty"))
            return
        }

        logger.d("Loading interstitial ad for Moloco placement: $placementId")

        Moloco.createInterstitial(
            getMolocoMediationInfo(),
            placementId,
            null
        ) { ad, createError ->
            if (ad == null) {
                // Moloco's own error is used when present; the internal error covers only a null
                // ad arriving with no error.
                val error =
                    createError?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Moloco failed to create interstitial")
                logger.e("Interstitial ad create failed for Moloco placement $placementId: ${error.message}")
                listener?.onAdError(error)
                return@createInterstitial
            }
            // destroy cleared the listener before Moloco created the ad, so the ad is released
            // here instead of being stored and loaded.
            if (listener == null) {
                ad.destroy()
                return@createInterstitial
            }

            interstitialAd = ad
            val adListener = InterstitialAdListener(placementId).also {
                showListener = it
            }
            // The load result arrives later through onAdLoadSuccess or onAdLoadFailed on
            // adListener, not from this call.
            ad.load(adm, adListener)
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Attempting to show interstitial ad for Moloco placement: $placementId")
        val ad = interstitialAd
        val adListener = showListener
        // The fields are copied into locals so the check and the call use the same values; if any
        // is missing or the ad is not loaded, not-ready is reported instead.
        if (ad != null && ad.isLoaded && adListener != null) {
            logger.d("Showing interstitial ad for Moloco placement: $placementId")
            ad.show(adListener)
        } else {
            logger.w("Interstitial ad not ready to show for Moloco placement: $placementId")
            listener?.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play"))
        }
    }

    override fun isAdReady(): Boolean {
        // False when no ad was created or after destroy, because a null result is not equal to
        // true.
        return interstitialAd?.isLoaded == true
    }

    override fun destroy() {
        val placementId = serverExtras.getMolocoPlacementId()
        logger.d("Destroying interstitial ad for Moloco placement: $placementId")
        // A second destroy call only logs, since the fields are already null.
        interstitialAd?.destroy()
        interstitialAd = null
        showListener = null
        listener = null
    }

    /**
     * Inner, so each callback reads the adapter's current listener; once destroy nulls it,
     * forwarded events are silently dropped.
     */
    private inner class InterstitialAdListener(private val placementId: String) : AdLoad.Listener, InterstitialAdShowListener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad loaded for Moloco placement: $placementId")
            listener?.onAdLoaded()
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad load failed for Moloco placement $placementId: ${molocoAdError.description}")
            listener?.onAdError(molocoAdError.toCloudXError())
        }

        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            logger.d("Interstitial ad displayed for Moloco placement: $placementId")
            // A single show success is reported as both displayed and impression, in that order.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            logger.e("Interstitial ad show failed for Moloco placement $placementId: ${molocoAdError.description}")
            // Show failures are converted with the flag set to true, while load failures use the
            // default conversion.
            listener?.onAdError(molocoAdError.toCloudXError(true))
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            logger.d("Interstitial ad clicked for Moloco placement: $placementId")
            listener?.onAdClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            logger.d("Interstitial ad hidden for Moloco placement: $placementId")
            listener?.onAdHidden()
        }
    }
}
