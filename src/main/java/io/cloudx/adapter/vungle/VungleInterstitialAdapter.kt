/*
 * Adapts a Vungle interstitial to the CloudX interstitial contract. load() creates a fresh Vungle
 * ad, attaches a listener that turns each Vungle callback into the matching CloudX listener call,
 * and starts loading from the bid markup. show() plays the ad the latest load created, and
 * isAdReady() asks Vungle whether that ad can still play. The listener field is read at each
 * callback, so destroy() silences later callbacks by clearing it and detaching the Vungle
 * listener.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.VungleMediationLogger
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Wraps one Vungle InterstitialAd per instance. App open uses it too, with its own ad format and
 * owner name (the name the log and error texts give the ad).
 */
internal class VungleInterstitialAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val adapterAdFormat: String = "CloudXInterstitialAdapter",
    private val ownerName: String = "Interstitial",
) : CloudXInterstitialAdapter() {

    /**
     * The ad created by the latest load(), replaced by each new load(); show(), isAdReady() and
     * destroy() only see this one.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getVunglePlacementId()

        // getVunglePlacementId may return null or an empty string. Either way the load fails as
        // bad server extras before any Vungle object exists.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading $ownerName ad for Vungle placement: $placementId")

        // The listener and format go onto the ad before load(adm) starts. adapterAdFormat carries
        // the constructor's value, so an app-open instance reports its own format to Vungle.
        val ad = InterstitialAd(context, placementId, AdConfig())
        interstitialAd = ad
        ad.adListener = createAdListener(placementId)
        ad.adapterAdFormat = adapterAdFormat
        ad.load(adm)
    }

    override fun show(params: CloudXAdapterShowParams) {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Attempting to show $ownerName ad for Vungle placement: $placementId")

        // Read once into a local, so the null check and play() see the same instance.
        val theAd = interstitialAd
        if (theAd == null) {
            logger.w("$ownerName ad not ready to show for Vungle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("$ownerName ad is not loaded or ready to play")
            )
            // Besides the CloudX error, the missing instance is also reported to Vungle's own
            // mediation logger.
            VungleMediationLogger.logError(null, "$ownerName ad instance is null: $placementId")
            return
        }

        logger.d("Showing $ownerName ad for Vungle placement: $placementId")
        // The outcome of playing arrives only through the listener: onAdImpression, onAdEnd or
        // onAdFailedToPlay.
        theAd.play(params.activity)
    }

    /**
     * False when no ad has been loaded, and also when Vungle reports that the loaded ad cannot
     * play.
     */
    override fun isAdReady(): Boolean = interstitialAd?.canPlayAd() == true

    /**
     * Detaches this adapter from the Vungle ad and drops both references, so no later Vungle
     * callback reaches the host.
     */
    override fun destroy() {
        logger.d("Destroying $ownerName ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        interstitialAd?.adListener = null
        interstitialAd = null
        listener = null
    }

    private fun createAdListener(vunglePlacementId: String) = object : InterstitialAdListener {

        override fun onAdLoaded(baseAd: BaseAd) {
            logger.d("$ownerName ad loaded successfully for Vungle placement: $vunglePlacementId")
            // Hands the host the creative id extras built from the loaded ad.
            listener?.onAdLoaded(baseAd.vungleCreativeIdExtras())
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("$ownerName ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            // A load failure passes the asset download failure extras along with the converted
            // error.
            listener?.onAdError(adError.convertToCloudXError(), adError.assetDownloadFailureExtras())
        }

        override fun onAdStart(baseAd: BaseAd) {
            logger.d("$ownerName ad started for Vungle placement: $vunglePlacementId")
        }

        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("$ownerName ad impression logged for Vungle placement: $vunglePlacementId")
            // One Vungle impression drives two CloudX events: displayed first, then impression.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            logger.e("$ownerName ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            // isAdPresentError = true marks the conversion as a show-time failure, separate from
            // the load failure above.
            listener?.onAdError(adError.convertToCloudXError(isAdPresentError = true), adError.assetDownloadFailureExtras())
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("$ownerName ad clicked for Vungle placement: $vunglePlacementId")
            listener?.onAdClicked()
        }

        // Leaving the app is only logged; no CloudX event corresponds to it.
        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("$ownerName ad left application for Vungle placement: $vunglePlacementId")
        }

        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("$ownerName ad ended for Vungle placement: $vunglePlacementId")
            // The end of playback becomes the hidden event for the host.
            listener?.onAdHidden()
        }
    }
}
