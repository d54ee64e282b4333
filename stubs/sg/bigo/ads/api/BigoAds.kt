// Stand-in for the Bigo Ads SDK (can't be had here): config, requests, loaders and the ads they make.
package sg.bigo.ads.api

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sg.bigo.ads.BigoAdSdk

class AdConfig private constructor(val appId: String?, val debug: Boolean) {
    class Builder {
        private var appId: String? = null
        private var debug = false
        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun build() = AdConfig(appId, debug)
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

interface AdLoadListener<T> {
    fun onAdLoaded(ad: T)
    fun onError(error: AdError)
}

interface AdInteractionListener {
    fun onAdError(error: AdError)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

interface RewardAdInteractionListener : AdInteractionListener {
    fun onAdRewarded()
}

/** What a load asks for: the slot, the bid's markup and, for a banner, its sizes. */
open class AdRequest internal constructor() {
    internal var slotId = ""
    internal var bid = ""
    internal var sizes = listOf<AdSize>()

    open class Builder<R : AdRequest> internal constructor(private val request: R) {
        fun withSlotId(slotId: String) = apply { request.slotId = slotId }
        fun withBid(bid: String) = apply { request.bid = bid }
        fun withAdSizes(vararg sizes: AdSize) = apply { request.sizes = sizes.toList() }
        fun build(): R = request
    }
}

class BannerAdRequest : AdRequest() {
    class Builder : AdRequest.Builder<BannerAdRequest>(BannerAdRequest())
}

class InterstitialAdRequest : AdRequest() {
    class Builder : AdRequest.Builder<InterstitialAdRequest>(InterstitialAdRequest())
}

class RewardVideoAdRequest : AdRequest() {
    class Builder : AdRequest.Builder<RewardVideoAdRequest>(RewardVideoAdRequest())
}

open class AdLoader<R : AdRequest, A : LoadedAd> internal constructor(private val make: (R) -> A) {
    internal var listener: AdLoadListener<A>? = null
    internal var ext: String? = null

    /** Answers once on the main looper: the ad made from the request, or why there is none. */
    fun loadAd(request: R) {
        val listener = listener ?: return
        // Unlike the Bigo Ads SDK, which requests the ad over the network, this stub builds it at
        // once from the request after only three checks: the SDK is initialized, the slot id is
        // not blank and the bid is not blank.
        Handler(Looper.getMainLooper()).post {
            if (BigoAdSdk.config?.debug == true) Log.d("BigoAds", "load slot ${request.slotId}, ext $ext")
            when {
                !BigoAdSdk.isInitialized() -> listener.onError(AdError(1000, "SDK not initialized"))
                request.slotId.isBlank() -> listener.onError(AdError(1014, "invalid slot id"))
                request.bid.isBlank() -> listener.onError(AdError(1018, "empty bid payload"))
                else -> listener.onAdLoaded(make(request))
            }
        }
    }

    open class Builder<A : LoadedAd, L : AdLoader<*, A>> internal constructor(private val loader: L) {
        fun withAdLoadListener(listener: AdLoadListener<A>) = apply { loader.listener = listener }
        fun withExt(ext: String) = apply { loader.ext = ext }
        fun build(): L = loader
    }
}

class BannerAdLoader : AdLoader<BannerAdRequest, BannerAd>(::BannerAd) {
    class Builder : AdLoader.Builder<BannerAd, BannerAdLoader>(BannerAdLoader())
}

class InterstitialAdLoader : AdLoader<InterstitialAdRequest, InterstitialAd>(::InterstitialAd) {
    class Builder : AdLoader.Builder<InterstitialAd, InterstitialAdLoader>(InterstitialAdLoader())
}

class RewardVideoAdLoader : AdLoader<RewardVideoAdRequest, RewardVideoAd>(::RewardVideoAd) {
    class Builder : AdLoader.Builder<RewardVideoAd, RewardVideoAdLoader>(RewardVideoAdLoader())
}

class BannerAd internal constructor(request: BannerAdRequest) : LoadedAd(request.slotId, request.bid) {
    private val size = request.sizes.firstOrNull() ?: AdSize.BANNER
    private var view: View? = null

    /** The markup drawn at the requested size: on screen it makes an impression, a tap a click. */
    fun adView(): View = view ?: TextView(BigoAdSdk.context!!).apply {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        text = Html.fromHtml(bid, Html.FROM_HTML_MODE_COMPACT)
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 236, 179))
        setOnClickListener { listener?.onAdClicked() }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                listener?.onAdImpression()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }.also { view = it }
}

class InterstitialAd internal constructor(request: InterstitialAdRequest) : LoadedAd(request.slotId, request.bid) {
    fun show(activity: Activity) = play(activity, false)
}

class RewardVideoAd internal constructor(request: RewardVideoAdRequest) : LoadedAd(request.slotId, request.bid) {
    fun show(activity: Activity) = play(activity, true)
}
