// Stand-in for the Vungle (Liftoff Monetize) SDK (can't be had here): the ads, which load from the markup and play it.
package com.vungle.ads

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.vungle.ads.internal.ui.view.MediaView
import org.json.JSONException
import org.json.JSONObject

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)
    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)
    fun onAdStart(baseAd: BaseAd)
    fun onAdImpression(baseAd: BaseAd)
    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
    fun onAdClicked(baseAd: BaseAd)
    fun onAdLeftApplication(baseAd: BaseAd)
    fun onAdEnd(baseAd: BaseAd)
}

interface BannerAdListener : BaseAdListener

interface InterstitialAdListener : BaseAdListener

interface NativeAdListener : BaseAdListener

interface RewardedAdListener : BaseAdListener {
    fun onAdRewarded(baseAd: BaseAd)
}

abstract class BaseAd internal constructor(internal val placementId: String) {
    @Volatile
    var creativeId: String? = null
        private set
    @Volatile
    internal var markup: String? = null

    internal abstract val listener: BaseAdListener?

    /** Once, on the main looper: the ad made from the markup, or why there is none. */
    internal fun loadMarkup(adMarkup: String?, read: (String) -> VungleError? = { null }) {
        VungleAds.main.post {
            val error = when {
                !VungleAds.isInitialized() -> VungleError(6, "SDK not initialized")
                adMarkup.isNullOrBlank() -> VungleError(10001, "no ad in the markup")
                else -> read(adMarkup)
            }
            if (error == null) {
                markup = adMarkup
                // The creative id here is a hash of the placement and markup, while the real SDK
                // takes it from the ad it is served.
                creativeId = "cr-" + Integer.toHexString((placementId + adMarkup).hashCode())
                listener?.onAdLoaded(this)
            } else {
                listener?.onAdFailedToLoad(this, error)
            }
        }
    }
}

abstract class FullscreenAd internal constructor(placementId: String) : BaseAd(placementId) {
    var adapterAdFormat: String? = null

    fun load(adMarkup: String?) = loadMarkup(adMarkup)

    fun canPlayAd(): Boolean = markup != null

    /** Plays once, on the main looper: start, impression, what the kind of ad adds, end. */
    fun play(context: Context?) {
        // The context is not used and no activity opens, so start, impression, the kind's extra
        // call and end fire back to back in one post, and a click or leaving the app is never
        // reported. The real SDK plays in its own activity and ends when the viewer closes it.
        VungleAds.main.post {
            val l = listener ?: return@post
            if (!canPlayAd()) return@post l.onAdFailedToPlay(this, VungleError(210, "ad is not ready to play"))
            markup = null
            l.onAdStart(this)
            l.onAdImpression(this)
            played()
            l.onAdEnd(this)
        }
    }

    internal open fun played() {}
}

class InterstitialAd(context: Context, placementId: String, adConfig: AdConfig) : FullscreenAd(placementId) {
    var adListener: InterstitialAdListener? = null
    override val listener get() = adListener
}

class RewardedAd(context: Context, placementId: String, adConfig: AdConfig) : FullscreenAd(placementId) {
    var adListener: RewardedAdListener? = null
    override val listener get() = adListener

    override fun played() {
        adListener?.onAdRewarded(this)
    }
}

class VungleAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = VungleAdSize(320, 50)
        @JvmField
        val MREC = VungleAdSize(300, 250)
    }
}

/** The markup drawn at its size: on screen it starts (with an impression, once), a tap is a click, off screen it ends. */
class VungleBannerView(context: Context, placementId: String, adSize: VungleAdSize) : RelativeLayout(context) {
    private var adListener: BannerAdListener? = null
    private var started = false
    private val ad = object : BaseAd(placementId) {
        override val listener get() = adListener
    }

    init {
        val density = resources.displayMetrics.density
        layoutParams = LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt())
        setOnClickListener { if (ad.markup != null) adListener?.onAdClicked(ad) }
    }

    fun setAdListener(listener: BannerAdListener?) {
        adListener = listener
    }

    fun setAdapterAdFormat(format: String) {}

    fun load(adMarkup: String?) = ad.loadMarkup(adMarkup) { markup ->
        addView(TextView(context).apply {
            text = Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0, 122, 94))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        null
    }

    fun finishAd() {
        ad.markup = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (ad.markup == null || started) return
        started = true
        adListener?.onAdStart(ad)
        adListener?.onAdImpression(ad)
    }

    override fun onDetachedFromWindow() {
        if (ad.markup != null && started) adListener?.onAdEnd(ad)
        super.onDetachedFromWindow()
    }
}

/** The markup is the ad's assets as JSON; once registered, on screen it makes the impression (once), a tap a click. */
class NativeAd(context: Context, placementId: String) : BaseAd(placementId) {
    var adListener: NativeAdListener? = null
    override val listener get() = adListener
    private var assets = JSONObject()
    private var registered = listOf<View>()
    private var impressed = false

    val adTitle: String get() = assets.optString("title")
    val adBodyText: String get() = assets.optString("body")
    val adCallToActionText: String get() = assets.optString("cta")
    val adSponsoredText: String get() = assets.optString("sponsor")
    val mediaAspectRatio: Float get() = assets.optDouble("aspect", 1.91).toFloat()
    val appIcon: String? get() = assets.optString("icon").ifEmpty { null }

    fun load(adMarkup: String?) = loadMarkup(adMarkup) { markup ->
        try {
            assets = JSONObject(markup)
            null
        } catch (e: JSONException) {
            VungleError(600, "native assets: ${e.message}")
        }
    }

    fun registerViewForInteraction(rootView: FrameLayout, mediaView: MediaView, iconImageView: ImageView?, clickableViews: List<View>) {
        check(markup != null) { "no loaded ad to register" }
        // Only a background colour is set here. The real SDK loads the ad's image or video into
        // the media view and its icon into iconImageView, which this stub ignores.
        mediaView.setBackgroundColor(Color.rgb(0, 122, 94))
        registered = clickableViews
        clickableViews.forEach { it.setOnClickListener { adListener?.onAdClicked(this) } }
        if (rootView.isAttachedToWindow) impression() else rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = impression()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun unregisterView() {
        registered.forEach { it.setOnClickListener(null) }
        registered = listOf()
    }

    private fun impression() {
        if (impressed) return
        impressed = true
        adListener?.onAdImpression(this)
    }
}
