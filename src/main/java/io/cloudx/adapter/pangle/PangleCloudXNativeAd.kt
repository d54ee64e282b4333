/*
 * Adapts a Pangle native ad and its data object to the CloudX native ad contract. Title, body,
 * call to action, media view and logo view are read from the data object on every access.
 * Advertiser, main image and aspect ratio are fixed values, and star rating and isExpired are
 * never changed here. The icon drawable sits in a volatile field so clearIcon can drop it from any
 * thread. prepareForInteraction first asks isCurrentAd, then hands the clickable views to Pangle's
 * registerViewForInteraction along with the shared interaction listener.
 */
package io.cloudx.adapter.pangle

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * Wrapper that adapts Pangle's [PAGNativeAd] to CloudX's [CloudXNativeAd] interface.
 */
class PangleCloudXNativeAd(
    private val pagNativeAd: PAGNativeAd,
    private val data: PAGNativeAdData,
    @Volatile private var iconDrawable: Drawable?,
    private val interactionListener: PAGNativeAdInteractionListener,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true }
) : CloudXNativeAd {
    override var isExpired: Boolean = false
        private set

    override val title: String?
        get() = data.title

    override val body: String?
        get() = data.description

    override val callToAction: String?
        get() = data.buttonText

    override val advertiser: String? = null

    // Each read wraps the drawable in a new CloudXNativeAdImage, and it returns null once
    // clearIcon has run.
    override val icon: CloudXNativeAdImage?
        get() = iconDrawable?.let { CloudXNativeAdImage(it) }

    override var starRating: Double? = null
        private set

    override val mediaContentAspectRatio: Float = 0f

    override val mediaView: View?
        get() = data.getMediaView()

    override val optionsView: View?
        get() = data.adLogoView

    override val mainImage: CloudXNativeAdImage? = null

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // By default isCurrentAd returns true, so this check only rejects registration when the
        // owner supplies a check that reports the ad has been replaced.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Pangle native ad is no longer current")
            return false
        }

        return try {
            // The call-to-action view is found only when the container is a CloudXNativeAdView;
            // otherwise it is null and no view is filtered out.
            val callToActionView = (container as? CloudXNativeAdView)?.callToActionView
            val nonCallToActionViews = clickableViews.filterNot { it === callToActionView }
            // For example, clickable [title, cta] gives regular clicks [title] and creative [cta],
            // while clickable [cta] alone gives regular clicks [cta] and creative [].
            val fallbackClickView = nonCallToActionViews.ifEmpty { clickableViews }
            if (fallbackClickView.isEmpty()) {
                logger.e("prepareForInteraction failed: Pangle needs at least one clickable view")
                return false
            }
            // The call-to-action view is registered as a creative view only when other views handle regular clicks
            val creativeClickViews = if (nonCallToActionViews.isEmpty()) {
                emptyList()
            } else {
                listOfNotNull(callToActionView)
            }
            pagNativeAd.registerViewForInteraction(
                container,
                fallbackClickView,
                creativeClickViews,
                null,
                interactionListener
            )
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    override val isVideoContent: Boolean
        get() = data.mediaType == PAGNativeAdData.PAGNativeMediaType.PAGNativeMediaTypeVideo

    fun clearIcon() {
        iconDrawable = null
    }
}
