/*
 * Adapts Digital Turbine native content to CloudX's native ad type. Title, body, call to action
 * and icon are getters that read through to the content. prepareForInteraction hands the container
 * and clickable views to the content and returns true; if registration throws, it logs the error
 * and returns false.
 */
package io.cloudx.adapter.digitalturbine

import android.view.View
import android.view.ViewGroup

import com.fyber.inneractive.sdk.external.NativeAdContent

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Exposes a Digital Turbine NativeAdContent as a CloudXNativeAd; the assets are read from the
 * content on every access.
 */
internal class DigitalTurbineCloudXNativeAd(
    private val content: NativeAdContent,
    private val logger: CloudXLogger,
) : CloudXNativeAd {

    override val title: String? get() = content.adTitle

    override val body: String? get() = content.adDescription

    override val callToAction: String? get() = content.adCallToAction

    /**
     * A missing app icon gives a null image rather than an image with no uri.
     */
    override val icon: CloudXNativeAdImage? get() = content.appIcon?.let { CloudXNativeAdImage(uri = it) }

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        return try {
            content.registerViewsForInteraction(container, clickableViews)
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }
}
