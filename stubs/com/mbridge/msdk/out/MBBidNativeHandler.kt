// Stand-in for the Mintegral network SDK (can't be had here): the bid native handler, the campaign it loads and its listeners.
package com.mbridge.msdk.out

import android.content.Context
import android.net.Uri
import android.text.Html
import android.view.View

/**
 * What a native bid's markup describes, as a query string: title, desc, cta, rating, video (seconds);
 * markup without a title is the title. Icon and image come from the CDN named by the property `mbridge.cdn`.
 */
class Campaign internal constructor(ad: BidAd, videoSupport: Boolean) {
    private val fields = Uri.parse("?" + ad.markup)
    internal val creativeId = ad.creativeId
    val appName: String = fields.getQueryParameter("title") ?: Html.fromHtml(ad.markup, 0).toString().trim()
    val appDesc: String = fields.getQueryParameter("desc") ?: ""
    val adCall: String = fields.getQueryParameter("cta") ?: ""
    val rating: Double = fields.getQueryParameter("rating")?.toDoubleOrNull() ?: 0.0
    val videoLength: Int = if (videoSupport) fields.getQueryParameter("video")?.toIntOrNull() ?: 0 else 0
    val iconUrl: String? = System.getProperty("mbridge.cdn")?.let { "$it/icon/${ad.ids.unitId}.png" }
    val imageUrl: String? = System.getProperty("mbridge.cdn")?.let { "$it/image/${ad.ids.unitId}.png" }
}

class Frame

class NativeListener {
    interface NativeAdListener {
        fun onLoggingImpression(adSourceType: Int)
        fun onAdClick(campaign: Campaign?)
        fun onAdFramesLoaded(frames: List<Frame>?)
        fun onAdLoaded(campaigns: List<Campaign>?, template: Int)
        fun onAdLoadError(message: String?)
    }
}

interface OnMBMediaViewListener {
    fun onEnterFullscreen()
    fun onExitFullscreen()
    fun onStartRedirection(campaign: Campaign?, url: String?)
    fun onFinishRedirection(campaign: Campaign?, url: String?)
    fun onRedirectionFailed(campaign: Campaign?, url: String?)
    fun onVideoAdClicked(campaign: Campaign?)
    fun onVideoStart()
}

class MBBidNativeHandler(private val properties: Map<String, Any>, context: Context) {
    private val ids = MBridgeIds(properties[PLACEMENT_ID] as String?, properties[UNIT_ID] as String?)
    private var listener: NativeListener.NativeAdListener? = null
    private var campaign: Campaign? = null

    val creativeIdWithUnitId: String? get() = campaign?.creativeId

    fun setAdListener(listener: NativeListener.NativeAdListener?) {
        this.listener = listener
    }

    fun bidLoad(token: String) = loadBid(ids, token, {
        val campaign = Campaign(it, properties["videoSupport"] == true).also { campaign = it }
        listener?.onAdLoaded(listOf(campaign), TEMPLATE)
    }, { listener?.onAdLoadError(it) })

    fun bidRelease() {
        campaign = null
    }

    /** The container on screen makes the impression (once); a tap on a clickable view is a click. */
    fun registerView(container: View, clickable: List<View>, campaign: Campaign) {
        // A tap only reports onAdClick here: unlike the real handler, nothing is opened.
        clickable.forEach { view -> view.setOnClickListener { listener?.onAdClick(campaign) } }
        if (container.isAttachedToWindow) return impression(campaign)
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                impression(campaign)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun unregisterView(container: View, clickable: List<View>, campaign: Campaign) {
        // This stub ignores container and campaign, so an attach listener left by registerView can
        // still log an impression later, whereas the real handler stops tracking the views here.
        clickable.forEach { it.setOnClickListener(null) }
    }

    private val logged = HashSet<String>()

    private fun impression(campaign: Campaign) {
        if (this.campaign === campaign && logged.add(campaign.creativeId)) listener?.onLoggingImpression(BID_SOURCE)
    }

    companion object {
        private const val PLACEMENT_ID = "placement_id"
        private const val UNIT_ID = "unit_id"
        private const val TEMPLATE = 2
        private const val BID_SOURCE = 1

        @JvmStatic fun getNativeProperties(placementId: String, unitId: String): MutableMap<String, Any>? =
            mutableMapOf(PLACEMENT_ID to placementId, UNIT_ID to unitId)
    }
}
