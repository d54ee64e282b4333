// Stand-in for the InMobi SDK (can't be had here): banner, interstitial and native ads loaded from a bid's response.
package com.inmobi.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.ads.listeners.NativeAdEventListener
import com.inmobi.media.ads.nativeAd.InMobiNativeImage
import com.inmobi.media.ads.nativeAd.InMobiNativeViewData
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

class AdMetaInfo internal constructor(val creativeID: String?)

private val main = Handler(Looper.getMainLooper())

/** One load an ad object: the response checked as the network checks it, the answer on the main looper. */
internal class AdLoad(private val placementId: Long) {
    var extras: Map<String, String> = emptyMap()
    var markup = ""
        private set

    fun start(response: ByteArray, failed: (InMobiAdRequestStatus) -> Unit, loaded: (AdMetaInfo) -> Unit) {
        val markup = String(response, Charsets.UTF_8)
        main.post {
            if (InMobiSdk.level == InMobiSdk.LogLevel.DEBUG) Log.d("InMobi", "load $placementId, extras $extras")
            when {
                !InMobiSdk.isSDKInitialized() -> failed(InMobiAdRequestStatus(StatusCode.INTERNAL_ERROR, "SDK not initialized"))
                markup.isBlank() -> failed(InMobiAdRequestStatus(StatusCode.REQUEST_INVALID, "empty ad response"))
                else -> {
                    this.markup = markup
                    // This stub hashes the placement id and markup to make the creative id, so one
                    // response always yields the same id. The SDK takes the id from the ad
                    // server's response.
                    loaded(AdMetaInfo("cr-" + Integer.toHexString("$placementId:$markup".hashCode())))
                }
            }
        }
    }
}

/** The markup drawn as HTML: on screen it makes one impression, a tap a click. */
class InMobiBanner(context: Context, placementId: Long) : RelativeLayout(context) {
    enum class AnimationType { ANIMATION_OFF }

    private val adLoad = AdLoad(placementId)
    private var listener: BannerAdEventListener? = null
    private var loaded = false
    private var impressed = false

    fun setExtras(extras: Map<String, String>) { adLoad.extras = extras }
    fun setAnimationType(type: AnimationType) {}
    fun setEnableAutoRefresh(enabled: Boolean) {}
    fun setListener(listener: BannerAdEventListener) { this.listener = listener }

    fun load(response: ByteArray) = adLoad.start(response, {
        listener?.onAdFetchFailed(this, it)
        listener?.onAdLoadFailed(this, it)
    }) { info ->
        addView(TextView(context).apply {
            text = Html.fromHtml(adLoad.markup, Html.FROM_HTML_MODE_COMPACT)
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(200, 230, 255))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { listener?.onAdClicked(this, emptyMap()) }
        loaded = true
        listener?.onAdFetchSuccessful(this, info)
        listener?.onAdLoadSucceeded(this, info)
        if (isAttachedToWindow) onAttachedToWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !impressed) {
            impressed = true
            listener?.onAdImpression(this)
        }
    }

    fun destroy() {
        listener = null
        removeAllViews()
    }
}

/** A full-screen ad; its response may name the rewards it unlocks (`{"rewards": {...}}`). */
class InMobiInterstitial(context: Context, placementId: Long, private val listener: InterstitialAdEventListener) {
    private val adLoad = AdLoad(placementId)
    private var info: AdMetaInfo? = null

    val isReady: Boolean get() = info != null

    fun setExtras(extras: Map<String, String>) { adLoad.extras = extras }

    fun load(response: ByteArray) = adLoad.start(response, {
        listener.onAdFetchFailed(this, it)
        listener.onAdLoadFailed(this, it)
    }) {
        info = it
        listener.onAdFetchSuccessful(this, it)
        listener.onAdLoadSucceeded(this, it)
    }

    /** On the main looper: displayed, impression, the rewards where the response has them, dismissed. */
    fun show() {
        val info = info
        this.info = null
        // This stub fires every callback in one posted block and draws nothing. The SDK opens a
        // full-screen ad and reports dismissal only when the user closes it.
        main.post {
            if (info == null) return@post listener.onAdDisplayFailed(this)
            listener.onAdWillDisplay(this)
            listener.onAdDisplayed(this, info)
            listener.onAdImpression(this)
            runCatching { JSONObject(adLoad.markup).getJSONObject("rewards") }.getOrNull()?.let { rewards ->
                listener.onRewardsUnlocked(this, HashMap<Any, Any>().apply { rewards.keys().forEach { put(it, rewards.get(it)) } })
            }
            listener.onAdDismissed(this)
        }
    }
}

/**
 * A native ad whose response is a JSON object of its assets: title, description, cta, advertiser,
 * rating and icon, a path under the setting `inmobi.assets` (the network's image host).
 */
class InMobiNative(context: Context, placementId: Long, private val listener: NativeAdEventListener) {
    private val adLoad = AdLoad(placementId)
    private var assets = JSONObject()
    private var tracked = listOf<View>()
    private var impressed = false

    val adTitle: String? get() = text("title")
    val adDescription: String? get() = text("description")
    val ctaText: String? get() = text("cta")
    val advertiserName: String? get() = text("advertiser")
    val adRating: Float get() = assets.optDouble("rating", 0.0).toFloat()
    val adIcon: InMobiNativeImage?
        get() = text("icon")?.let { path -> System.getProperty("inmobi.assets")?.let { InMobiNativeImage(it.trimEnd('/') + "/" + path.trimStart('/')) } }
    val mediaView: View? get() = null
    val adChoiceIcon: View? get() = null
    val isVideo: Boolean get() = false

    private fun text(key: String) = assets.optString(key).ifEmpty { null }

    fun setExtras(extras: Map<String, String>) { adLoad.extras = extras }

    fun load(response: ByteArray) = adLoad.start(response, { listener.onAdLoadFailed(this, it) }) { info ->
        val assets = runCatching { JSONObject(adLoad.markup) }.getOrNull()
            ?: return@start listener.onAdLoadFailed(this, InMobiAdRequestStatus(StatusCode.INVALID_RESPONSE_IN_LOAD, "not a native response"))
        this.assets = assets
        listener.onAdLoadSucceeded(this, info)
    }

    /** The views become clickable; the ad counts one impression once they are tracked. */
    fun registerViewForTracking(viewData: InMobiNativeViewData) {
        unTrackViews()
        tracked = viewData.views
        tracked.forEach { it.setOnClickListener { listener.onAdClicked(this) } }
        // This stub counts the impression on the next main-looper turn if any view was registered,
        // whether on screen or not. The SDK checks the ad's visibility first.
        main.post {
            if (tracked.isNotEmpty() && !impressed) {
                impressed = true
                listener.onAdImpression(this)
            }
        }
    }

    fun unTrackViews() {
        tracked.forEach { it.setOnClickListener(null) }
        tracked = emptyList()
    }

    fun destroy() {
        unTrackViews()
        assets = JSONObject()
    }
}
