// Stand-in for the Moloco SDK (can't be had here): the ads, which load from the bid's markup and play it.
package com.moloco.sdk.publisher

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject

class MolocoAd internal constructor()

interface AdLoad {
    val isLoaded: Boolean

    fun load(bidResponseJson: String, listener: Listener?)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}

/** One load from the bid's markup, answered on the main looper; an empty markup carries no ad. */
internal class MarkupLoad(private val adUnitId: String) {
    @Volatile
    var markup: String? = null

    fun load(bid: String, listener: AdLoad.Listener?, read: (String) -> MolocoAdError? = { null }) {
        Moloco.main.post {
            // Any non-blank bid is taken as an ad, checked only by the kind-specific read. The
            // real SDK parses the bid response, and it can also fail on a bad bid or a load
            // timeout.
            val error = if (bid.isBlank()) MolocoAdError(MolocoAdError.ErrorType.AD_LOAD_FAILED, "no ad in the bid response") else read(bid)
            MetricsBacklog.add(if (error == null) "load" else "load_failed", adUnitId)
            if (error == null) markup = bid
            if (error == null) listener?.onAdLoadSuccess(MolocoAd()) else listener?.onAdLoadFailed(error)
        }
    }
}

/** The markup drawn at its size: on screen it is shown (once), a tap is a click, off screen it is hidden. */
class Banner internal constructor(context: Context, private val adUnitId: String, widthDp: Int, heightDp: Int) :
    FrameLayout(context), AdLoad {
    private val loader = MarkupLoad(adUnitId)
    private var showListener: BannerAdShowListener? = null
    private var shown = false

    init {
        val density = resources.displayMetrics.density
        layoutParams = LayoutParams((widthDp * density).toInt(), (heightDp * density).toInt())
        setOnClickListener {
            if (isLoaded) MetricsBacklog.add("click", adUnitId)
            if (isLoaded) showListener?.onAdClicked(MolocoAd())
        }
    }

    override val isLoaded: Boolean get() = loader.markup != null

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = loader.load(bidResponseJson, listener) { markup ->
        addView(TextView(context).apply {
            text = Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0, 96, 160))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        null
    }

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    fun destroy() {
        showListener = null
        loader.markup = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isLoaded || shown) return
        shown = true
        MetricsBacklog.add("show", adUnitId)
        showListener?.onAdShowSuccess(MolocoAd())
    }

    override fun onDetachedFromWindow() {
        if (isLoaded && shown) showListener?.onAdHidden(MolocoAd())
        super.onDetachedFromWindow()
    }
}

abstract class FullscreenAd<L : AdShowListener> internal constructor(private val adUnitId: String) : AdLoad {
    private val loader = MarkupLoad(adUnitId)

    override val isLoaded: Boolean get() = loader.markup != null

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = loader.load(bidResponseJson, listener)

    /** Plays once, on the main looper: shown, what the kind of ad adds, hidden. */
    fun show(listener: L) {
        // No screen is opened, so shown, the kind's extra calls and hidden all fire in this one
        // post. The real SDK shows a full-screen activity and reports hidden only when the viewer
        // closes it.
        Moloco.main.post {
            val ad = MolocoAd()
            if (!isLoaded) return@post listener.onAdShowFailed(MolocoAdError(MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "no loaded ad to show"))
            loader.markup = null
            MetricsBacklog.add("show", adUnitId)
            listener.onAdShowSuccess(ad)
            played(listener, ad)
            listener.onAdHidden(ad)
        }
    }

    internal open fun played(listener: L, ad: MolocoAd) {}

    fun destroy() {
        loader.markup = null
    }
}

class InterstitialAd internal constructor(adUnitId: String) : FullscreenAd<InterstitialAdShowListener>(adUnitId)

class RewardedInterstitialAd internal constructor(adUnitId: String) : FullscreenAd<RewardedInterstitialAdShowListener>(adUnitId) {
    override fun played(listener: RewardedInterstitialAdShowListener, ad: MolocoAd) {
        // The reward is given every time, straight after the start, with nothing watched. In the
        // real SDK it follows the viewer finishing the video.
        listener.onRewardedVideoStarted(ad)
        listener.onRewardedVideoCompleted(ad)
        listener.onUserRewarded(ad)
    }
}

/** The markup is the ad's assets as JSON; its media view on screen makes the impression (once). */
class NativeAd internal constructor(private val context: Context, private val adUnitId: String) : AdLoad {
    private val loader = MarkupLoad(adUnitId)
    private var impressed = false

    var assets: Assets? = null
        private set
    var interactionListener: InteractionListener? = null

    override val isLoaded: Boolean get() = loader.markup != null

    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = loader.load(bidResponseJson, listener) { markup ->
        try {
            val json = JSONObject(markup)
            fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
            val media = View(context).apply {
                setBackgroundColor(Color.rgb(0, 96, 160))
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) = handleImpression()
                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
            assets = Assets(
                text("title"), text("sponsor"), text("description"), text("cta"),
                if (json.isNull("rating")) null else json.getDouble("rating").toFloat(),
                text("icon")?.let(Uri::parse), text("image")?.let(Uri::parse), media
            )
            null
        } catch (e: JSONException) {
            MolocoAdError(MolocoAdError.ErrorType.AD_BID_PARSE_ERROR, "native assets: ${e.message}")
        }
    }

    fun handleImpression() {
        if (!isLoaded || impressed) return
        impressed = true
        MetricsBacklog.add("impression", adUnitId)
        interactionListener?.onImpressionHandled()
    }

    fun handleGeneralAdClick() {
        if (!isLoaded) return
        MetricsBacklog.add("click", adUnitId)
        interactionListener?.onGeneralClickHandled()
    }

    fun destroy() {
        interactionListener = null
        loader.markup = null
    }

    class Assets internal constructor(
        val title: String?,
        val sponsorText: String?,
        val description: String?,
        val callToActionText: String?,
        val rating: Float?,
        val iconUri: Uri?,
        val mainImageUri: Uri?,
        val mediaView: View?,
    )

    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }
}
