package io.cloudx.adapter.mintegral

import android.content.Context
import android.os.Bundle

import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

/**
 * CloudXAdViewAdapter implementation for Mintegral banner ads.
 *
 * This adapter handles banner ad loading using direct SDK API calls.
 */
internal class MintegralAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    // Mintegral banner ad view instance
    private var bannerView: MBBannerView? = null

    /**
     * Each failed check reports exactly one error through the listener and returns before any view
     * is created, so no SDK request is made.
     */
    override fun load(params: CloudXAdapterLoadParams) {
        // Check SDK initialization status
        if (!isMintegralSdkInitialized()) {
            val errorMsg = "Mintegral SDK not initialized"
            logger.e(errorMsg)
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(errorMsg)
            )
            return
        }

        // Both IDs come from the server extras; an empty string is treated the same as a missing
        // one.
        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()

        // Validate placement ID exists
        if (placementId.isNullOrEmpty()) {
            val errorMsg = "Mintegral placement ID is null or empty"
            logger.e(errorMsg)
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMsg)
            )
            return
        }

        // Validate ad unit ID exists
        if (adUnitId.isNullOrEmpty()) {
            val errorMsg = "Mintegral ad unit ID is null or empty"
            logger.e(errorMsg)
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMsg)
            )
            return
        }

        // Validate adm (bid token) is present
        if (adm.isEmpty()) {
            // The bid token must be non-empty because the banner is loaded only from the bid,
            // never by placement alone.
            val errorMsg = "Mintegral bid token (adm) is empty"
            logger.e(errorMsg)
            this.listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(errorMsg)
            )
            return
        }

        logger.d("Loading banner ad for Mintegral placement: $placementId, adUnit: $adUnitId")

        // Convert CloudX ad size to Mintegral SDK BannerSize type (4 = standard, 2 = MREC, 5 = other sizes)
        val bannerSize = when {
            // Sizes are matched by equality against the two predefined sizes; width and height
            // always come from the requested size.
            this.adViewSize == CloudXAdViewSize.standard -> BannerSize(4, this.adViewSize.w, this.adViewSize.h)
            this.adViewSize == CloudXAdViewSize.MREC -> BannerSize(2, this.adViewSize.w, this.adViewSize.h)
            else -> BannerSize(5, this.adViewSize.w, this.adViewSize.h)
        }

        // Create and initialize banner view
        val newBannerView = MBBannerView(context).also {
            // Stored on the adapter before loading so destroy() can release the view even if no
            // load callback has arrived yet.
            this@MintegralAdViewAdapter.bannerView = it
        }

        // Initialize MBBannerView with placement and ad unit IDs
        newBannerView.init(bannerSize, placementId, adUnitId)

        // Disable auto-refresh
        newBannerView.setRefreshTime(0)

        // Disable close button
        newBannerView.setAllowShowCloseBtn(false)

        // Set banner ad listener
        newBannerView.setBannerAdListener(MintegralBannerAdListener(placementId))

        logger.d("Starting to load banner ad from bid for Mintegral placement: $placementId")

        // Load banner ad from bid token
        newBannerView.loadFromBid(adm)

        // Success/failure will be communicated via BannerAdListener callbacks
    }

    override fun destroy() {
        val placementId = serverExtras.getMintegralPlacementId()
        logger.d("Destroying banner ad for Mintegral placement: $placementId")

        // Release Mintegral banner view resources
        bannerView?.release()

        // Clear references
        bannerView = null
        // With the listener dropped, any SDK callback that arrives after destroy is a no-op, since
        // every forward uses a null-safe call.
        listener = null
    }

    /**
     * Mintegral-specific BannerAdListener that forwards events to CloudX listener.
     */
    private inner class MintegralBannerAdListener(
        private val placementId: String
    ) : BannerAdListener {

        override fun onLoadSuccessed(ids: MBridgeIds?) {
            // Read from the view at callback time; null once destroy() has cleared it.
            val creativeId = bannerView?.creativeIdWithUnitId
            logger.d("Banner ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")

            // Notify CloudX that ad has loaded successfully
            // Pass the MBBannerView itself as the adView
            bannerView?.let {
                // Skipped if the view was destroyed before loading finished, so a released view is
                // never handed to the listener.
                listener?.onAdLoaded(
                    it,
                    mintegralCreativeIdExtras(creativeId)
                )
            }
        }

        override fun onLoadFailed(ids: MBridgeIds?, errorMessage: String?) {
            logger.e("Banner ad failed to load for Mintegral placement $placementId: $errorMessage")

            // Notify CloudX of ad load failure
            // errorMessage may be null; it is passed to the mapping as is.
            listener?.onAdError(errorMessage.toMintegralError())
        }

        override fun onLogImpression(ids: MBridgeIds?) {
            logger.d("Banner ad impression for Mintegral placement: $placementId")

            // Notify CloudX that ad has been displayed
            // Note: Mintegral's onLogImpression is treated as both displayed and impression event
            listener?.onAdDisplayed()
            // One SDK impression event produces displayed then impression, in that order.
            listener?.onAdImpression()
        }

        override fun onClick(ids: MBridgeIds?) {
            logger.d("Banner ad clicked for Mintegral placement: $placementId")

            // Notify CloudX that ad was clicked
            listener?.onAdClicked()
        }

        /**
         * Logged only; this and the two fullscreen callbacks are not forwarded.
         */
        override fun onLeaveApp(ids: MBridgeIds?) {
            logger.d("Banner ad left application for Mintegral placement: $placementId")
        }

        override fun showFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad expanded to fullscreen for Mintegral placement: $placementId")
        }

        override fun closeFullScreen(ids: MBridgeIds?) {
            logger.d("Banner ad closed fullscreen for Mintegral placement: $placementId")
        }

        /**
         * The only callback here that is forwarded as hidden.
         */
        override fun onCloseBanner(ids: MBridgeIds?) {
            logger.d("Banner ad close button clicked for Mintegral placement: $placementId")

            // Notify CloudX that ad was hidden
            listener?.onAdHidden()
        }
    }
}
