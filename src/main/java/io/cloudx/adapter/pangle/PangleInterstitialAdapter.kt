/*
 * Loads and shows Pangle interstitials for CloudX. load reads the placement ID from the server
 * extras, sets mediation user data on PAGConfig and requests an ad carrying the adm markup; the
 * load listener then stores the returned ad and notifies the CloudX listener. show needs that
 * stored ad, attaches an interaction listener that forwards show, click and dismiss events, and
 * displays the ad on the given activity. destroy sets a flag so late load results are ignored, and
 * clears the ad and the listener. The fields are volatile because loading runs on a background
 * thread while showing runs on the main thread.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Adapter for Pangle interstitial ads.
 */
internal class PangleInterstitialAdapter(
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXInterstitialAdapter() {

    /**
     * Set only in onAdLoaded; a non-null value is what isAdReady and show treat as ready, and
     * destroy clears it.
     */
    @Volatile
    private var interstitialAd: PAGInterstitialAd? = null

    /**
     * Read in onAdLoaded so an ad that arrives after destroy is not stored or reported.
     */
    @Volatile
    private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)

        // A missing placement fails at once with an invalid-extras error, and Pangle is never
        // called.
        if (placementId.isNullOrEmpty()) {
            val message = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(message)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
            )
            return
        }

        logger.d("Loading interstitial ad for Pangle placement: $placementId (adUnit: $adUnitId)")
        // The mediation user data is set globally on PAGConfig before each request.
        PAGConfig.setUserData(pangleMediationUserData())

        val request = PAGInterstitialRequest().apply {
            // The adm markup is passed as the request's ad string.
            adString = adm
        }

        PAGInterstitialAd.loadAd(placementId, request, createLoadListener(placementId))
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = getPanglePlacementId(serverExtras)
        logger.d("Attempting to show interstitial ad for Pangle placement: $placementId")

        // The field is read once into a local, so a concurrent destroy cannot null it between the
        // check and the show call.
        val ad = interstitialAd
        if (ad == null) {
            logger.w("Interstitial ad not ready to show for Pangle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded or ready to play"
                )
            )
            return
        }

        // The interaction listener is attached at show time, so each show call replaces any
        // earlier one.
        ad.setAdInteractionListener(createInteractionListener(placementId))

        logger.d("Showing interstitial ad for Pangle placement: $placementId")
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        return interstitialAd != null
    }

    override fun destroy() {
        logger.d("Destroying interstitial ad")
        isDestroyed = true
        // Detaching the listener stops callbacks from an ad that is still on screen from reaching
        // this adapter.
        interstitialAd?.setAdInteractionListener(null)
        interstitialAd = null
        listener = null
    }

    private fun createLoadListener(placementId: String): PAGInterstitialAdLoadListener {
        return object : PAGInterstitialAdLoadListener {
            override fun onAdLoaded(ad: PAGInterstitialAd?) {
                if (isDestroyed) return
                // A success callback with a null ad is reported as no fill, not as a load success.
                if (ad == null) {
                    logger.e("Interstitial ad loaded but ad object is null for placement: $placementId")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Pangle returned null interstitial ad")
                    )
                    return
                }

                logger.d("Interstitial ad loaded for Pangle placement: $placementId")
                interstitialAd = ad
                listener?.onAdLoaded()
            }

            /**
             * There is no destroyed check here, but destroy nulls the listener, so after destroy
             * the error is only logged.
             */
            override fun onError(code: Int, message: String?) {
                logger.e("Interstitial ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                listener?.onAdError(
                    toPangleCloudXError(code, message)
                )
            }
        }
    }

    private fun createInteractionListener(placementId: String): PAGInterstitialAdInteractionListener {
        return object : PAGInterstitialAdInteractionListener {
            /**
             * Pangle's single show callback produces both displayed and impression, in that order.
             */
            override fun onAdShowed() {
                logger.d("Interstitial ad showed for Pangle placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Interstitial ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("Interstitial ad hidden for Pangle placement: $placementId")
                listener?.onAdHidden()
            }
        }
    }

    /**
     * Loading runs on a background thread, while showing must run on the main thread because it
     * opens the ad on the activity.
     */
    override val loadThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override val showThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.MAIN
}
