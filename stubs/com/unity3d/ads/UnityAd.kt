// Stand-in for the Unity Ads network SDK (can't be had here): the banner, interstitial and rewarded ads and their listeners.
package com.unity3d.ads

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
import com.unity3d.services.core.properties.ClientProperties

interface LoadListener<T> {
    fun onAdLoaded(ad: T?, error: UnityAdsError?)
}

/**
 * An ad made from a placement and a bid's markup. It expires an hour after loading; it shows once,
 * and the markup says what the viewer does: taps it ("click"), skips it ("skip").
 */
abstract class UnityAd internal constructor(internal val markup: String) {
    @Volatile private var expired = false
    @Volatile private var shown = false

    fun setOnAdExpired(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ expired = true; callback() }, TTL_MS)
    }

    /** On the main looper: started, the viewer's tap, the reward unless skipped, completed with the finish state. */
    internal fun play(activity: Activity, failed: (UnityAdsError) -> Unit, started: () -> Unit, clicked: () -> Unit,
                      rewarded: () -> Unit, completed: (ShowFinishState) -> Unit) = onMain {
        val skipped = markup.contains("skip")
        when {
            expired -> failed(UnityAdsError(52200, "Ad expired"))
            shown -> failed(UnityAdsError(52201, "Ad already shown"))
            activity.isFinishing -> failed(UnityAdsError(52107, "Activity is finishing"))
            else -> {
                shown = true
                started()
                if (markup.contains("click")) clicked()
                if (!skipped) rewarded()
                completed(if (skipped) ShowFinishState.SKIPPED else ShowFinishState.COMPLETED)
            }
        }
    }

    internal companion object {
        const val TTL_MS = 60 * 60 * 1000L

        /** Answers once on the main looper: the ad made from the placement and markup, or why there is none. */
        fun <T : UnityAd> loadAd(placementId: String, markup: String?, make: (String) -> T, listener: LoadListener<T>) = onMain {
            if (UnityAds.config?.testMode == true) Log.d("UnityAds", "load $placementId from markup: $markup")
            when {
                !UnityAds.isInitialized() -> listener.onAdLoaded(null, UnityAdsError(52101, "SDK not initialized"))
                placementId.isBlank() -> listener.onAdLoaded(null, UnityAdsError(52102, "Invalid placement id"))
                markup.isNullOrBlank() -> listener.onAdLoaded(null, UnityAdsError(52100, "No fill for placement $placementId"))
                else -> listener.onAdLoaded(make(markup), null)
            }
        }
    }
}

interface InterstitialShowListener {
    fun onStarted(ad: InterstitialAd)
    fun onClicked(ad: InterstitialAd)
    fun onCompleted(ad: InterstitialAd, state: ShowFinishState)
    fun onFailed(ad: InterstitialAd, error: UnityAdsError)
}

class InterstitialAd private constructor(markup: String) : UnityAd(markup) {
    fun show(activity: Activity, config: ShowConfiguration, listener: InterstitialShowListener) = play(activity,
        { listener.onFailed(this, it) }, { listener.onStarted(this) }, { listener.onClicked(this) }, {}, { listener.onCompleted(this, it) })

    companion object {
        @JvmStatic fun load(config: LoadConfiguration, listener: LoadListener<InterstitialAd>) =
            loadAd(config.placementId, config.adMarkup, { InterstitialAd(it) }, listener)
    }
}

interface RewardedShowListener {
    fun onStarted(ad: RewardedAd)
    fun onClicked(ad: RewardedAd)
    fun onFailed(ad: RewardedAd, error: UnityAdsError)
    fun onRewarded(ad: RewardedAd)
    fun onCompleted(ad: RewardedAd, showFinishState: ShowFinishState)
}

class RewardedAd private constructor(markup: String) : UnityAd(markup) {
    fun show(activity: Activity, config: ShowConfiguration, listener: RewardedShowListener) = play(activity,
        { listener.onFailed(this, it) }, { listener.onStarted(this) }, { listener.onClicked(this) },
        { listener.onRewarded(this) }, { listener.onCompleted(this, it) })

    companion object {
        @JvmStatic fun load(config: LoadConfiguration, listener: LoadListener<RewardedAd>) =
            loadAd(config.placementId, config.adMarkup, { RewardedAd(it) }, listener)
    }
}

class ShowConfiguration private constructor() {
    class Builder {
        fun build() = ShowConfiguration()
    }
}

class BannerSize(val width: Int, val height: Int)

interface BannerShowListener {
    fun onImpression(bannerAd: BannerAd)
    fun onClicked(bannerAd: BannerAd)
    fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError)
}

/** A banner load: the placement, its size, the bid's markup, and who hears of its impression and taps. */
class BannerConfiguration private constructor(
    val placementId: String, val size: BannerSize, val listener: BannerShowListener, val adMarkup: String?,
) {
    class Builder(private val placementId: String, private val size: BannerSize, private val listener: BannerShowListener) {
        private var markup: String? = null
        fun withAdMarkup(adMarkup: String) = apply { markup = adMarkup }
        fun withMediationInfo(info: MediationInfo) = this
        fun build() = BannerConfiguration(placementId, size, listener, markup)
    }
}

/** The markup drawn at the configured size: on screen it makes an impression, a tap a click. */
class BannerAd private constructor(config: BannerConfiguration, markup: String) : UnityAd(markup) {
    val view: View = TextView(ClientProperties.getApplicationContext()).apply {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((config.size.width * density).toInt(), (config.size.height * density).toInt())
        text = Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(34, 34, 34))
        setOnClickListener { config.listener.onClicked(this@BannerAd) }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                config.listener.onImpression(this@BannerAd)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    companion object {
        @JvmStatic fun load(config: BannerConfiguration, listener: LoadListener<BannerAd>) =
            loadAd(config.placementId, config.adMarkup, { BannerAd(config, it) }, listener)
    }
}
