package io.cloudx.adapter.mintegral

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage

/**
 * Mintegral-backed [io.cloudx.sdk.CloudXNativeAd]. Holds the bid handler + Campaign so the
 * `prepareForInteraction` flow can register/unregister the container against the loaded ad.
 */
internal class MintegralCloudXNativeAd(
    private val handler: MBBidNativeHandler,
    private val campaign: Campaign,
    private val mbMediaView: MBMediaView,
    private val mbAdChoice: MBAdChoice,
    @Volatile private var iconDrawable: Drawable?,
    private val logger: CloudXLogger,
    /**
     * Returns true if this ad is still the current one; otherwise interaction setup is refused.
     */
    private val isCurrentAd: () -> Boolean = { true },
    /**
     * Optional layout helper for the media view; stopped when the views are destroyed.
     */
    private val layoutNudger: MintegralMediaViewLayoutNudger? = null,
) : CloudXNativeAd {

    // Always null, since a Campaign exposes no advertiser here.
    override val advertiser: String? = null

    override val title: String get() = campaign.appName

    override val body: String get() = campaign.appDesc

    override val callToAction: String get() = campaign.adCall

    // A rating of zero or below is reported as no rating (null).
    override val starRating: Double? get() = campaign.rating.takeIf { it > 0 }

    override val icon: CloudXNativeAdImage? get() = iconDrawable?.let { CloudXNativeAdImage(drawable = it) }

    // A null or blank image URL gives no main image, not an empty URI.
    override val mainImage: CloudXNativeAdImage?
        get() = campaign.imageUrl?.takeIf { it.isNotBlank() }?.let {
            CloudXNativeAdImage(uri = Uri.parse(it))
        }

    override val mediaView: View get() = mbMediaView

    override val optionsView: View get() = mbAdChoice

    override val mediaContentAspectRatio: Float
        get() = mbMediaView.mediaContentAspectRatio.let {
            // NaN, infinite, zero or negative ratios are all reported as 0f.
            if (it.isFinite() && it > 0f) it else 0f
        }

    override val isVideoContent: Boolean
        get() = campaign.videoLength > 0

    // A video length of zero or below gives 0.0; this agrees with isVideoContent being false.
    override val videoDuration: Double
        get() = campaign.videoLength.takeIf { it > 0 }?.toDouble() ?: 0.0

    override val isExpired: Boolean = false

    private var registeredContainer: ViewGroup? = null
    private var registeredClickableViews: List<View> = emptyList()

    override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
        // Refused before unregistering, so a stale ad keeps any registration it already had.
        if (!isCurrentAd()) {
            logger.e("prepareForInteraction failed: Mintegral native ad is no longer current")
            return false
        }

        return try {
            // Unregister any prior container first.
            unregister()
            handler.registerView(container, clickableViews, campaign)
            // Registration is recorded only after registerView returns; if it throws, the prior
            // container is already released and nothing stays registered.
            registeredContainer = container
            registeredClickableViews = clickableViews
            true
        } catch (e: Exception) {
            logger.e("prepareForInteraction failed", e)
            false
        }
    }

    // Does nothing when nothing is registered. State is cleared even when unregisterView throws,
    // so a repeat call stays a no-op.
    fun unregister() {
        val container = registeredContainer ?: return
        try {
            handler.unregisterView(container, registeredClickableViews, campaign)
        } catch (e: Exception) {
            logger.w("unregisterView failed: ${e.message}")
        }
        registeredContainer = null
        registeredClickableViews = emptyList()
    }

    /** Drop the icon drawable reference. */
    fun clearIcon() {
        // After this, icon returns null.
        iconDrawable = null
    }

    /**
     * Stops the layout helper and destroys the owned [MBMediaView].
     * `destory()` is the SDK's own spelling of the method.
     */
    fun destroyViews() {
        layoutNudger?.stop()
        try {
            mbMediaView.destory()
        } catch (e: Exception) {
            logger.w("MBMediaView destroy failed: ${e.message}")
        }
    }
}
