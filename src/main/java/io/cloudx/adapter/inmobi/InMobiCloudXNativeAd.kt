/*
 * Wraps a loaded InMobiNative as a CloudXNativeAd. Text, media, the options view, the rating and
 * the video flag are read from the InMobi object on every access. The icon comes from a Drawable
 * that is passed in and can be cleared with clearIcon. prepareForInteraction registers the
 * container for InMobi tracking, but only while isCurrentAd returns true.
 */
package io.cloudx.adapter.inmobi

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.inmobi.ads.InMobiNative
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

internal class InMobiCloudXNativeAd(
    private val inMobiNative: InMobiNative,
    private var iconDrawable: Drawable?,
    override val mediaContentAspectRatio: Float,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean = { true },
) : CloudXNativeAd {

    // The ad never expires and has no main image, so media is exposed only through mediaView.
    override val isExpired: Boolean = false

    override val mainImage: CloudXNativeAdImage? = null

    override val title: String? get() = inMobiNative.adTitle

    override val advertiser: String? get() = inMobiNative.advertiserName

    override val body: String? get() = inMobiNative.adDescription

    override val callToAction: String? get() = inMobiNative.ctaText

    // Each access wraps the drawable in a new CloudXNativeAdImage, and the result is null once
    // clearIcon has run.
    override val icon: CloudXNativeAdImage? get() = iconDrawable?.let { CloudXNativeAdImage(it) }

    override val mediaView: View? get() = inMobiNative.mediaView

    override val optionsView: View? get() = inMobiNative.adChoiceIcon

    // A rating of zero or below counts as no rating: 0 gives null, and 4.5 gives 4.5.
    override val starRating: Double? get() = inMobiNative.adRating.takeIf { it > 0 }?.toDouble()

    override val isVideoContent: Boolean get() = inMobiNative.isVideo

    internal fun clearIcon() {
        iconDrawable = null
    }

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // isCurrentAd defaults to always true, so this check only matters when the creator
        // supplies its own test.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: InMobi native ad is no longer current")
            return false
        }
        return try {
            val builder = InMobiNativeViewData.Builder(container)
            // In a CloudXNativeAdView, each role view that is present is registered by its kind.
            // Any other container instead registers clickableViews as extra views.
            if (container is CloudXNativeAdView) {
                container.titleView?.let { builder.setTitleView(it) }
                container.bodyView?.let { builder.setDescriptionView(it) }
                container.iconView?.let { builder.setIconView(it) }
                container.callToActionView?.let { builder.setCTAView(it) }
                container.starRatingContentViewGroup?.let { builder.setRatingView(it) }
                container.advertiserView?.let { builder.setAdvertiserView(it) }
            } else {
                builder.setExtraViews(clickableViews)
            }
            inMobiNative.registerViewForTracking(builder.build())
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
