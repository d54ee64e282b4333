// Stand-in for the Mintegral network SDK (can't be had here): the splash (app open) ad and its listeners.
package com.mbridge.msdk.out

import android.app.Activity
import android.view.ViewGroup

interface MBSplashLoadListener {
    fun onLoadFailed(ids: MBridgeIds?, msg: String?, reqType: Int)
    fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int)
    fun isSupportZoomOut(ids: MBridgeIds?, support: Boolean)
}

interface MBSplashShowListener {
    fun onShowSuccessed(ids: MBridgeIds?)
    fun onShowFailed(ids: MBridgeIds?, msg: String?)
    fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long)
    fun onZoomOutPlayStart(ids: MBridgeIds?)
    fun onZoomOutPlayFinish(ids: MBridgeIds?)
    fun onDismiss(ids: MBridgeIds?, dismissType: Int)
    fun onAdClicked(ids: MBridgeIds?)
}

class MBSplashHandler(placementId: String, unitId: String) {
    constructor(activity: Activity, placementId: String, unitId: String) : this(placementId, unitId)

    private val ids = MBridgeIds(placementId, unitId)
    private var loadListener: MBSplashLoadListener? = null
    private var showListener: MBSplashShowListener? = null
    private var ad: BidAd? = null

    val creativeIdWithUnitId: String? get() = ad?.creativeId

    fun setSplashLoadListener(listener: MBSplashLoadListener?) {
        loadListener = listener
    }

    fun setSplashShowListener(listener: MBSplashShowListener?) {
        showListener = listener
    }

    fun onDestroy() {
        ad = null
    }

    /** Ready once the token's ad has loaded, until it is shown. */
    fun isReady(token: String): Boolean = ad?.let { !it.shown && it.markup == token } == true

    fun preLoadByToken(token: String) = loadBid(ids, token, {
        ad = it
        loadListener?.onLoadSuccessed(ids, BID_REQUEST)
    }, { loadListener?.onLoadFailed(ids, it, BID_REQUEST) })

    /** Draws the creative in the container, then plays: shown, the viewer's tap, dismissed (skipped or timed out). */
    fun show(container: ViewGroup, token: String) {
        val ad = ad?.takeIf { isReady(token) }
        if (ad != null) container.addView(creative(container.context, ad.markup), MATCH, MATCH)
        // Unlike the real splash, which counts down before it dismisses, this stub dismisses right
        // after showing and never calls onAdTick, onZoomOutPlayStart or onZoomOutPlayFinish.
        play(
            container.context as Activity, ad, { showListener?.onShowFailed(ids, it) }, { showListener?.onShowSuccessed(ids) },
            { showListener?.onAdClicked(ids) }, {}, { showListener?.onDismiss(ids, if (it.isCompleteView) TIME_UP else SKIPPED) },
        )
    }

    private companion object {
        const val BID_REQUEST = 1
        const val SKIPPED = 1
        const val TIME_UP = 2
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
