package io.cloudx.adapter.moloco

import android.view.View
import android.view.ViewGroup

import com.moloco.sdk.publisher.NativeAd

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Implementation of [CloudXNativeAd] that wraps a Moloco [NativeAd] object.
 *
 * This class provides a bridge between Moloco's native ad API and the CloudX
 * native ad interface, exposing the Moloco [NativeAd.Assets] as CloudX native ad assets.
 *
 * When `handleImpressionInPrepare` is `true`, [NativeAd.handleImpression] is called from
 * [prepareForInteraction] after the clickable views have been registered.
 *
 * @param molocoNativeAd The Moloco NativeAd object containing ad content
 * @param assets The Moloco NativeAd.Assets containing the ad assets
 */
class MolocoCloudXNativeAd internal constructor(
    private val molocoNativeAd: NativeAd,
    private val assets: NativeAd.Assets,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
    private val handleImpressionInPrepare: Boolean
) : CloudXNativeAd {

    // MARK: - Core Ad Information

    override val title: String?
        get() = assets.title

    override val advertiser: String?
        get() = assets.sponsorText

    override val body: String?
        get() = assets.description

    override val callToAction: String?
        get() = assets.callToActionText

    // MARK: - Rating

    override val starRating: Double?
        get() = assets.rating?.toDouble()

    // MARK: - Images

    override val icon: CloudXNativeAdImage?
        get() {
            // A missing icon URI yields no image rather than an image without a URL.
            val uri = assets.iconUri ?: return null
            return CloudXNativeAdImage(url = uri)
        }

    override val mainImage: CloudXNativeAdImage?
        get() {
            // The same rule applies to the main image: no URI, no image.
            val uri = assets.mainImageUri ?: return null
            return CloudXNativeAdImage(url = uri)
        }

    private var _mediaContentAspectRatio: Float = 0f

    override val mediaContentAspectRatio: Float
        get() = _mediaContentAspectRatio

    override val mediaView: View?
        get() = assets.mediaView

    /**
     * No options view is provided for Moloco native ads.
     */
    override val optionsView: View?
        get() = null

    // MARK: - Lifecycle

    override val isExpired: Boolean
        get() = false

    // MARK: - Configuration

    /**
     * Prepares the native ad for user interaction by registering clickable views.
     *
     * It registers click handlers for each view and triggers
     * impression tracking if configured.
     *
     * ## Implementation Notes
     *
     * - Clicks are reported via [NativeAd.handleGeneralAdClick]
     * - container is unused
     *
     * @param clickableViews List of views that should trigger ad click when tapped
     * @param container Unused - provided for compliance with CloudXNativeAd interface
     * @return True if preparation succeeded, false otherwise
     */
    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // When this ad is no longer current, no views are registered and no impression is sent.
        // The method returns false, so taps are never wired to a stale ad.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Moloco native ad is no longer current")
            return false
        }
        return try {
            // Register click handlers on all clickable views
            clickableViews.forEach { view ->
                view.setOnClickListener {
                    molocoNativeAd.handleGeneralAdClick()
                }
            }

            // Handle impression tracking based on configured policy.
            if (handleImpressionInPrepare) {
                molocoNativeAd.handleImpression()
            }

            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
