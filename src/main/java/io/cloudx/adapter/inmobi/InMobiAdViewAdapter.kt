/*
 * Loads an InMobi banner from bid markup and forwards its events to a CloudX listener. load first
 * checks that the InMobi SDK is initialized and that the placement ID is positive. It then builds
 * an InMobiBanner sized in density pixels, attaches the event bridge from createAdListener, and
 * loads the markup. Only clicks, impressions, load failures and load successes reach the CloudX
 * listener, and the other events are only logged. destroy clears both the banner and the listener
 * fields.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.toCloudXError

internal class InMobiAdViewAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String,
) : CloudXAdViewAdapter() {

    /**
     * Stays null until load gets past its checks, and is null again after destroy.
     */
    private var bannerView: InMobiBanner? = null

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying banner ad for InMobi placement: $placementId")
        bannerView?.destroy()
        bannerView = null
        // Clearing this field silences later error reports from load, which all go through this
        // nullable reference.
        listener = null
    }

    override fun load(params: CloudXAdapterLoadParams) {
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()
        // A missing ID, or any value of zero or less, ends the load with an invalid-server-extras
        // error before any banner is created.
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid")
            )
            return
        }

        logger.d("Loading banner ad for InMobi placement: $placementId")

        // Create InMobi banner view
        bannerView = InMobiBanner(context, placementId).apply {
            setExtras(getInMobiExtras(sdkVersion))
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setEnableAutoRefresh(false)
            // The bridge receives the listener held at this moment and keeps its own reference to
            // it.
            setListener(createAdListener(placementId, listener))

            // Set layout params
            val width = when (adViewSize) {
                CloudXAdViewSize.standard -> 320
                CloudXAdViewSize.MREC -> 300
                else -> adViewSize.w
            }
            val height = when (adViewSize) {
                CloudXAdViewSize.standard -> 50
                CloudXAdViewSize.MREC -> 250
                else -> adViewSize.h
            }
            // Density converts dp to pixels, and the result is truncated toward zero. At density
            // 2.75, a standard banner becomes 880 by 137 pixels.
            val density = context.resources.displayMetrics.density
            layoutParams = FrameLayout.LayoutParams(
                (width * density).toInt(),
                (height * density).toInt()
            )
        }

        logger.d("Starting to load banner ad for InMobi placement: $placementId")
        // The bid markup is passed to InMobi as bytes in Kotlin's default UTF-8 encoding.
        bannerView?.load(adm.toByteArray())
    }

    /**
     * Builds the bridge from InMobi banner events to CloudX callbacks, and each log message
     * includes the placement ID given here.
     */
    private fun createAdListener(
        placementId: Long,
        listener: CloudXAdViewAdapterListener?,
    ): BannerAdEventListener {
        return object : BannerAdEventListener() {
            override fun onAdClicked(ad: InMobiBanner, map: Map<Any, Any>?) {
                logger.d("Banner ad clicked for InMobi placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed(ad: InMobiBanner) {
                logger.d("Banner ad dismissed for InMobi placement: $placementId")
            }

            override fun onAdDisplayed(ad: InMobiBanner) {
                logger.d("Banner ad displayed for InMobi placement: $placementId")
            }

            /**
             * A fetch failure is only logged here; errors reach the CloudX listener only through
             * onAdLoadFailed.
             */
            override fun onAdFetchFailed(ad: InMobiBanner, error: InMobiAdRequestStatus) {
                logger.e("Banner ad fetch failed for InMobi placement $placementId: ${error.message}")
            }

            override fun onAdFetchSuccessful(ad: InMobiBanner, metaInfo: AdMetaInfo) {
                logger.d("Banner ad fetched for InMobi placement: $placementId")
            }

            /**
             * An InMobi impression is reported to CloudX as both a display and an impression, in
             * that order, while InMobi's own onAdDisplayed only logs.
             */
            override fun onAdImpression(ad: InMobiBanner) {
                logger.d("Banner ad impression logged for InMobi placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdLoadFailed(ad: InMobiBanner, error: InMobiAdRequestStatus) {
                logger.e("Banner ad failed to load for InMobi placement $placementId with error: ${error.message} (${error.statusCode})")
                listener?.onAdError(error.convertToCloudXError())
            }

            override fun onAdLoadSucceeded(ad: InMobiBanner, metaInfo: AdMetaInfo) {
                logger.d("Banner ad loaded for InMobi placement: $placementId")
                // The loaded InMobiBanner itself is handed over as the view to show, and the
                // creative ID from metaInfo becomes its extra info.
                listener?.onAdLoaded(
                    adView = ad,
                    extraInfo = inMobiCreativeIdExtras(metaInfo.creativeID)
                )
            }

            override fun onRewardsUnlocked(ad: InMobiBanner, map: Map<Any, Any>?) {
                // Rewards do not apply to banners, so this event is logged as a warning and not
                // forwarded.
                logger.w("Unexpected reward on banner ad (not supported): $map")
            }

            override fun onUserLeftApplication(ad: InMobiBanner) {
                logger.d("User left application for InMobi placement: $placementId")
            }
        }
    }
}
