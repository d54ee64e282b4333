package io.cloudx.adapter.vungle

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.MediaView
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

/**
 * CloudX-facing native ad wrapper for Vungle [NativeAd].
 *
 * ### Data sources
 *
 * - Title / body / CTA / advertiser: read from [vungleNativeAd] at access time.
 * - [icon]: [NativeAd.getAppIcon] is a URL string; wrapped in [CloudXNativeAdImage] via
 *   [Uri.parse]. Null when the string is blank.
 * - [mainImage]: always null.
 * - [mediaContentAspectRatio]: [NativeAd.getMediaAspectRatio].
 * - [isVideoContent]: always `false`.
 * - [starRating]: always null.
 * - [optionsView]: always null.
 *
 * ### Registration container
 *
 * [prepareForInteraction] resolves the registration container as follows (first match wins):
 *
 * 1. If the passed [container] is already a [FrameLayout], register against it directly.
 * 2. Search the direct children of [container] for a [FrameLayout] whose tag equals
 *    [REGISTRATION_CONTAINER_TAG]; register against it if found.
 * 3. Otherwise, add a full-size [FrameLayout] tagged [REGISTRATION_CONTAINER_TAG] as the
 *    first child of [container] and register against it.
 *
 * If `registerViewForInteraction` throws for any reason, [prepareForInteraction] logs and
 * returns `false`.
 *
 * ### Current-ad validity guard
 *
 * [prepareForInteraction] short-circuits and returns `false` when [isCurrentAd] returns
 * `false`.
 */
internal class VungleCloudXNativeAd(
    private val vungleNativeAd: NativeAd,
    private val vungleMediaView: MediaView,
    private val logger: CloudXLogger,
    private val isCurrentAd: () -> Boolean,
) : CloudXNativeAd {

    override val starRating: Double? = null

    /**
     * These getters read the Vungle ad on every access, so they return its current values rather
     * than a snapshot.
     */
    override val title: String get() = vungleNativeAd.adTitle

    override val body: String get() = vungleNativeAd.adBodyText

    override val callToAction: String get() = vungleNativeAd.adCallToActionText

    override val advertiser: String get() = vungleNativeAd.adSponsoredText

    /**
     * Aspect ratio of the Vungle media asset, as reported by [NativeAd.getMediaAspectRatio].
     */
    override val mediaContentAspectRatio: Float get() = vungleNativeAd.mediaAspectRatio

    /**
     * Vungle [NativeAd] does not expose whether the media is video. Always `false`.
     */
    override val isVideoContent: Boolean = false

    /**
     * App icon from [NativeAd.getAppIcon], an image URL string. Returns null if it is blank.
     */
    override val icon: CloudXNativeAdImage? get() {
        // Both a null and a blank icon string yield no image, never a Uri built from an empty
        // string.
        val url = vungleNativeAd.appIcon.takeIf { !it.isNullOrBlank() }
        return url?.let { CloudXNativeAdImage(imageUri = Uri.parse(it)) }
    }

    /**
     * Always null — all visual content is rendered inside [MediaView].
     */
    override val mainImage: CloudXNativeAdImage? = null

    /**
     * The Vungle-managed [MediaView] that CloudX must add to its native ad view tree.
     */
    override val mediaView: View get() = vungleMediaView

    /**
     * Always null.
     */
    override val optionsView: View? = null

    /**
     * Always `false`.
     */
    override val isExpired: Boolean = false

    /**
     * Registers [vungleNativeAd] against the resolved registration [FrameLayout].
     *
     * ### Registration-container resolution (first match wins)
     *
     * 1. If [container] is already a [FrameLayout], register against [container].
     * 2. Otherwise, search the direct children of [container] for a [FrameLayout] tagged
     *    [REGISTRATION_CONTAINER_TAG]; register against it if found.
     * 3. Otherwise, add a full-size empty [FrameLayout] tagged
     *    [REGISTRATION_CONTAINER_TAG] as the first child of [container] and register against it.
     *    Subsequent calls resume at step 2 and locate the existing shim.
     *
     * If [NativeAd.registerViewForInteraction] throws for any reason, logs the failure
     * and returns `false`.
     *
     * @param clickableViews Views the user can tap. [mediaView] is always added to them.
     * @param container The CloudX-managed container the SDK provides.
     * @return `true` when Vungle's registration succeeded; `false` when the ad is no longer
     *   current or registration threw.
     */
    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        // A native ad that is no longer current must not be registered.
        if (!isCurrentAd()) {
            logger.e("Vungle native: prepareForInteraction failed — native ad is no longer current")
            return false
        }

        // The container is resolved before unregisterView, so a shim inserted here stays in the
        // view tree even when registration later throws.
        val registrationContainer = resolveRegistrationContainer(container)

        // A null icon is still passed to Vungle; registration does not depend on finding one.
        val iconView = resolveIconImageView(container, clickableViews)

        // The media view is always among the clickable views, without duplicates.
        val clickable = (clickableViews + vungleMediaView).distinct()

        // unregisterView and registerViewForInteraction both sit inside the try, so a throw from
        // either returns false.
        return try {
            // Clear any earlier registration before registering again.
            vungleNativeAd.unregisterView()
            vungleNativeAd.registerViewForInteraction(
                registrationContainer,
                vungleMediaView,
                iconView,
                clickable,
            )
            true
        } catch (e: Exception) {
            logger.e("Vungle native: registerViewForInteraction failed", e)
            false
        }
    }

    /**
     * Resolves the [FrameLayout] to register against. See [prepareForInteraction] for the
     * search order.
     */
    private fun resolveRegistrationContainer(container: ViewGroup): FrameLayout {
        // 1. Passed container is already a FrameLayout.
        (container as? FrameLayout)?.let { return it }

        // 2. Find an existing shim by tag.
        findRegistrationShim(container)?.let { return it }

        // 3. Synthesize and insert a shim as the first child so it sits behind any CloudX-added views.
        val shim = FrameLayout(container.context).apply {
            // Step 2 finds this shim on later calls only through this tag, which keeps repeat
            // calls from stacking extra shims.
            tag = REGISTRATION_CONTAINER_TAG
        }
        // Index 0 draws the shim below the existing children, and MATCH_PARENT makes it cover the
        // whole container.
        container.addView(shim, 0, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        return shim
    }

    /**
     * Returns the first direct-child [FrameLayout] tagged [REGISTRATION_CONTAINER_TAG], or null.
     */
    private fun findRegistrationShim(container: ViewGroup): FrameLayout? {
        // Only direct children are searched. A tagged FrameLayout nested deeper is not found, and
        // a new shim is added.
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is FrameLayout && child.tag == REGISTRATION_CONTAINER_TAG) {
                return child
            }
        }
        return null
    }

    /**
     * Locates the icon view passed to Vungle, tried in order:
     *
     * 1. The icon view of the container when it is a [CloudXNativeAdView].
     * 2. The first [ImageView] in [clickableViews].
     *
     * Returns null when neither source resolves to an [ImageView].
     */
    private fun resolveIconImageView(
        container: ViewGroup,
        clickableViews: List<View>,
    ): ImageView? {
        // The container's own icon view takes priority over any ImageView among the clickable
        // views.
        val cloudXView = container as? CloudXNativeAdView
        if (cloudXView != null) {
            val iconView = cloudXView.iconView
            if (iconView != null) return iconView
        }
        // The first ImageView in list order wins, and views of other types are skipped.
        return clickableViews.firstNotNullOfOrNull { it as? ImageView }
    }

    private companion object {
        /**
         * Tag applied to the registration [FrameLayout] that [resolveRegistrationContainer]
         * inserts when the caller passes a non-[FrameLayout] [ViewGroup].
         */
        const val REGISTRATION_CONTAINER_TAG = "cloudx_vungle_registration_container"
    }
}
