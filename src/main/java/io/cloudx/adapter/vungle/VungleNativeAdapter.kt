/*
 * Loads a Vungle native ad from the bid markup. Once the ad arrives with a title, it is wrapped
 * for CloudX together with a newly created MediaView. The volatile nativeAd field is the one
 * reference shared by load(), the load callback and destroy(). onAdLoaded ignores any ad that is
 * not the stored one, and the delivered wrapper checks it through isCurrentAd. Other Vungle
 * callbacks go to the listener read at call time, so clearing it in destroy() silences them.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Loads one Vungle NativeAd from adm and hands CloudX a [VungleCloudXNativeAd] with a new
 * [MediaView] for it.
 */
internal class VungleNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Compared by identity in onAdLoaded and isCurrentAd; null after destroy().
     */
    @Volatile
    private var nativeAd: NativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getVunglePlacementId()

        // A null or empty placement fails the load as bad server extras without creating a Vungle
        // ad.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle placement ID is null or empty")
            )
            return
        }

        logger.d("Loading native ad for Vungle placement: $placementId")

        val ad = NativeAd(context, placementId)
        // Stored before loading starts, so the load callback can confirm that it belongs to this
        // ad.
        nativeAd = ad
        ad.adListener = createAdListener(placementId)
        ad.load(adm)
    }

    /**
     * The view is unregistered before the listener is detached and the references are dropped.
     */
    override fun destroy() {
        logger.d("Destroying native ad for Vungle placement: ${serverExtras.getVunglePlacementId()}")
        nativeAd?.unregisterView()
        nativeAd?.adListener = null
        nativeAd = null
        listener = null
    }

    private fun createAdListener(vunglePlacementId: String) = object : NativeAdListener {

        override fun onAdLoaded(baseAd: BaseAd) {
            // A load for an ad that was destroyed or replaced meanwhile is dropped.
            val ad = nativeAd
            if (ad == null || ad !== baseAd) {
                logger.w("Native ad load callback ignored for stale Vungle placement: $vunglePlacementId")
                return
            }
            // Here a title is always required, not only for ads shown inside an ad view. An empty
            // title fails the load as missing assets.
            if (ad.adTitle.isEmpty()) {
                logger.e("Native ad response is missing required assets")
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Native ad response is missing required assets")
                )
                return
            }
            logger.d("Native ad loaded for Vungle placement: $vunglePlacementId")
            // Each delivered ad gets its own MediaView, built from the adapter's context.
            val cloudXAd = VungleCloudXNativeAd(
                vungleNativeAd = ad,
                vungleMediaView = MediaView(context),
                logger = logger,
                isCurrentAd = { nativeAd === ad },
            )
            // Only a successful load passes the creative id extras.
            listener?.onNativeAdLoaded(cloudXAd, ad.vungleCreativeIdExtras())
        }

        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
            logger.e("Native ad failed to load for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            // A native load failure carries no extras, unlike the interstitial adapter's.
            listener?.onAdError(adError.convertToCloudXError())
        }

        override fun onAdStart(baseAd: BaseAd) {
            logger.d("Native ad started for Vungle placement: $vunglePlacementId")
        }

        override fun onAdImpression(baseAd: BaseAd) {
            logger.d("Native ad impression for Vungle placement: $vunglePlacementId")
            // Impressions are forwarded; start and left-application events are only logged.
            listener?.onAdImpression()
        }

        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
            logger.e("Native ad failed to play for Vungle placement $vunglePlacementId with error: ${adError.errorMessage} (${adError.code})")
            listener?.onAdError(adError.convertToCloudXError(isAdPresentError = true))
        }

        override fun onAdClicked(baseAd: BaseAd) {
            logger.d("Native ad clicked for Vungle placement: $vunglePlacementId")
            listener?.onAdClicked()
        }

        override fun onAdLeftApplication(baseAd: BaseAd) {
            logger.d("Native ad left application for Vungle placement: $vunglePlacementId")
        }

        // Native ads raise no hidden event, so the end of playback is only logged.
        override fun onAdEnd(baseAd: BaseAd) {
            logger.d("Native ad ended for Vungle placement: $vunglePlacementId")
        }
    }
}
