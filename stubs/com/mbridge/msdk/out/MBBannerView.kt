// Stand-in for the Mintegral network SDK (can't be had here): the banner view that loads a bid's creative.
package com.mbridge.msdk.out

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

class BannerSize(val type: Int, val width: Int, val height: Int)

interface BannerAdListener {
    fun onLoadSuccessed(ids: MBridgeIds?)
    fun onLoadFailed(ids: MBridgeIds?, msg: String?)
    fun onLogImpression(ids: MBridgeIds?)
    fun onClick(ids: MBridgeIds?)
    fun onLeaveApp(ids: MBridgeIds?)
    fun showFullScreen(ids: MBridgeIds?)
    fun closeFullScreen(ids: MBridgeIds?)
    fun onCloseBanner(ids: MBridgeIds?)
}

class MBBannerView(context: Context) : RelativeLayout(context) {
    private var size = BannerSize(4, 320, 50)
    private var ids = MBridgeIds(null, null)
    private var closeButton = true
    private var listener: BannerAdListener? = null
    private var ad: BidAd? = null

    val creativeIdWithUnitId: String? get() = ad?.creativeId

    fun init(size: BannerSize, placementId: String, unitId: String) {
        this.size = size
        ids = MBridgeIds(placementId, unitId)
    }

    /** A bid's creative is served once: there is nothing to refresh. */
    fun setRefreshTime(seconds: Int) {}

    fun setAllowShowCloseBtn(allow: Boolean) {
        closeButton = allow
    }

    fun setBannerAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    /** Draws the creative at the banner's size; on screen it makes an impression, a tap a click. */
    fun loadFromBid(token: String) = loadBid(ids, token, { ad ->
        this.ad = ad
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        removeAllViews()
        addView(creative(context, ad.markup), MATCH, MATCH)
        // A tap here only reports onClick: unlike the real banner, nothing opens, so onLeaveApp,
        // showFullScreen and closeFullScreen never come.
        setOnClickListener { listener?.onClick(ids) }
        if (closeButton) addView(TextView(context).apply {
            text = "×"
            setOnClickListener { this@MBBannerView.removeAllViews(); listener?.onCloseBanner(ids) }
        })
        // The impression waits for a later attach, so unlike the real banner, a view already on
        // screen when the bid loads never logs one.
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                listener?.onLogImpression(ids)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        listener?.onLoadSuccessed(ids)
    }, { listener?.onLoadFailed(ids, it) })

    fun release() {
        removeAllViews()
        listener = null
        ad = null
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
