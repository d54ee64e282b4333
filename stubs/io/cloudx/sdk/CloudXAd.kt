// Stand-in for the host ad SDK's ad types (can't be had here): formats, reward and native ad.
package io.cloudx.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE }

data class CloudXReward(val label: String, val amount: Int)

/** A loaded native ad; the host lays out its assets, then calls prepareForInteraction. */
interface CloudXNativeAd {
    val title: String? get() = null
    val advertiser: String? get() = null
    val body: String? get() = null
    val callToAction: String? get() = null
    val starRating: Double? get() = null
    val icon: CloudXNativeAdImage? get() = null
    val mainImage: CloudXNativeAdImage? get() = null
    val mediaContentAspectRatio: Float get() = 0f
    val mediaView: View? get() = null
    val optionsView: View? get() = null
    val isExpired: Boolean get() = false
    val isVideoContent: Boolean get() = false
    val videoDuration: Double get() = 0.0

    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}

class CloudXNativeAdImage(
    val drawable: Drawable? = null,
    val uri: Uri? = null,
    val url: Uri? = null,
    val imageUri: Uri? = null,
)

/** The host's native ad container; it names the views it holds each asset in. */
class CloudXNativeAdView(context: Context) : FrameLayout(context) {
    var titleView: View? = null
    var bodyView: View? = null
    var iconView: ImageView? = null
    var callToActionView: View? = null
    var starRatingContentViewGroup: ViewGroup? = null
    var advertiserView: View? = null
}
