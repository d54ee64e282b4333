/*
 * Wraps a Vungle banner view behind the CloudX ad view adapter contract. load reads the placement
 * ID from the server extras, maps the requested size to a Vungle size, builds a VungleBannerView,
 * stores it in bannerView, attaches a translating listener and starts loading with adm. Vungle
 * callbacks then reach the CloudX listener through the object built by createAdListener, which
 * reads bannerView when the ad loads. destroy detaches that listener, finishes the view and clears
 * both fields, so load must run before any callbacks can arrive.
 */
package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * CloudX adapter for Vungle BANNER and MREC banner ads.
 *
 * ### Load flow
 *
 * 1. Build a Vungle [VungleBannerView] for the requested [CloudXAdViewSize].
 * 2. Attach a [BannerAdListener] that translates Vungle callbacks to [CloudXAdViewAdapterListener].
 * 3. Load the ad via [VungleBannerView.load].
 * 4. [CloudXAdViewAdapterListener.onAdLoaded] fires once Vungle reports loaded.
 */
internal class VungleAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXAdViewAdapter() {

    /** Live Vungle banner view. Null before [load] is called and cleared by [destroy]. */
    private var bannerView: VungleBannerView? = null

    /**
     * Loads the banner ad.
     *
     * A fresh [VungleBannerView] is constructed on every call.
     *
     * @param params Adapter load parameters. Not used.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = serverExtras.getVunglePlacementId()

        // Rejecting a missing or empty placement here means no view is created and no Vungle call
        // is made; the error goes straight to the CloudX listener.
        if (placementId.isNullOrEmpty()) {
            logger.e("Vungle placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Vungle placement ID is null or empty"
                )
            )
            // bannerView keeps whatever value it had before this call.
            return
        }

        logger.d("Loading banner ad for Vungle placement: $placementId")

        // standard maps to BANNER and MREC maps to MREC; any other CloudX size also falls back to
        // BANNER rather than failing.
        val vungleAdSize =
            when (adViewSize) {
                CloudXAdViewSize.standard -> VungleAdSize.BANNER
                CloudXAdViewSize.MREC     -> VungleAdSize.MREC
                else -> VungleAdSize.BANNER
            }

        val newBannerView = VungleBannerView(
            context,
            placementId,
            vungleAdSize,
        )
        // Stored before load starts so that onAdLoaded, which reads the field rather than this
        // local, can find the view.
        bannerView = newBannerView

        // The CloudX listener is captured as it stands now, so clearing the listener field later
        // does not reach this object; destroy stops forwarding by detaching it from the view
        // instead.
        newBannerView.setAdListener(createAdListener(placementId, listener))

        newBannerView.setAdapterAdFormat(AdapterAdFormat)

        logger.d("Starting to load banner ad for Vungle placement: $placementId")
        // The ad markup string is handed to Vungle unchanged; results arrive only through the
        // listener attached above.
        newBannerView.load(adm)
    }

    /**
     * Destroys the [VungleBannerView] and releases all resources.
     *
     * Sets [bannerView] to null and nulls [listener] so no further callbacks are forwarded.
     */
    override fun destroy() {
        val placementId = serverExtras.getVunglePlacementId()
        logger.d("Destroying banner ad for Vungle placement: $placementId")
        // The listener is removed before finishAd, so nothing Vungle reports during teardown is
        // forwarded.
        bannerView?.apply {
            setAdListener(null)
            finishAd()
        }
        bannerView = null
        listener = null
    }

    /**
     * Creates a [BannerAdListener] that translates Vungle callbacks to [CloudXAdViewAdapterListener].
     */
    private fun createAdListener(
        placementId: String,
        adViewAdapterListener: CloudXAdViewAdapterListener?,
    ): BannerAdListener {
        return object : BannerAdListener {

            override fun onAdLoaded(baseAd: BaseAd) {
                logger.d("Banner ad loaded for Vungle placement: $placementId")

                // Reads the field at callback time; if it has been cleared, the load is reported
                // as ADAPTER_INVALID_LOAD_STATE instead of a success.
                val view = bannerView
                if (view != null) {
                    // The loaded view is centred before CloudX receives it.
                    view.setGravity(android.view.Gravity.CENTER)

                    // The creative ID extras come from the BaseAd that Vungle passes to this
                    // callback.
                    adViewAdapterListener?.onAdLoaded(view, extraInfo = baseAd.vungleCreativeIdExtras())
                } else {
                    val msg =
                        "Vungle onAdLoaded fired but bannerView was null (placement: $placementId)"
                    logger.e(msg)
                    adViewAdapterListener?.onAdError(
                        CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(msg)
                    )
                }
            }

            override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                logger.e("Banner ad failed to load for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
                // A load failure is converted with the default argument, and any asset-download
                // details travel as extra info.
                adViewAdapterListener?.onAdError(
                    adError.convertToCloudXError(),
                    extraInfo = adError.assetDownloadFailureExtras(),
                )
            }

            override fun onAdImpression(baseAd: BaseAd) {
                logger.d("Banner ad impression logged for Vungle placement: $placementId")
                // One Vungle impression produces two CloudX events, displayed and then impression.
                adViewAdapterListener?.onAdDisplayed()
                adViewAdapterListener?.onAdImpression()
            }

            override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
                logger.e("Banner ad failed to play for Vungle placement $placementId with error: ${adError.errorMessage} (${adError.code})")
                // Passes true, unlike the load-failure path, so play failures convert differently
                // from load failures.
                adViewAdapterListener?.onAdError(
                    adError.convertToCloudXError(true),
                    extraInfo = adError.assetDownloadFailureExtras(),
                )
            }

            /**
             * Start is logged only; CloudX learns of display through onAdImpression.
             */
            override fun onAdStart(baseAd: BaseAd) {
                logger.d("Banner ad started for Vungle placement: $placementId")
            }

            override fun onAdEnd(baseAd: BaseAd) {
                logger.d("Banner ad ended for Vungle placement: $placementId")
                // The end of the banner ad is reported as hidden.
                adViewAdapterListener?.onAdHidden()
            }

            override fun onAdClicked(baseAd: BaseAd) {
                logger.d("Banner ad clicked for Vungle placement: $placementId")
                adViewAdapterListener?.onAdClicked()
            }

            /**
             * Leaving the application is logged only; nothing is forwarded to CloudX.
             */
            override fun onAdLeftApplication(baseAd: BaseAd) {
                logger.d("Banner ad left application for Vungle placement: $placementId")
            }
        }
    }

    /**
     * AdapterAdFormat is the label passed to setAdapterAdFormat in load, before loading starts.
     */
    private companion object {
        /**
         * Ad format identifier passed to [VungleBannerView.setAdapterAdFormat].
         */
        const val AdapterAdFormat = "CloudXAdViewAdapter"
    }
}
