// Stand-in for the Mintegral network SDK (can't be had here): the bid rewarded video and its listener.
package com.mbridge.msdk.out

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.video.bt.module.orglistener.g

interface RewardVideoListener : g {
    fun onLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadSuccess(ids: MBridgeIds?)
    fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onShowFail(ids: MBridgeIds?, errorMsg: String?)
    fun onVideoAdClicked(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onEndcardShow(ids: MBridgeIds?)
}

class MBBidRewardVideoHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: RewardVideoListener? = null
    private var ad: BidAd? = null

    val isBidReady: Boolean get() = ad?.shown == false
    val creativeIdWithUnitId: String? get() = ad?.creativeId

    fun setRewardVideoListener(listener: g?) {
        this.listener = listener as RewardVideoListener?
    }

    fun loadFromBid(token: String) = loadBid(ids, token, {
        ad = it
        listener?.onLoadSuccess(ids)
        listener?.onVideoLoadSuccess(ids)
    }, { listener?.onVideoLoadFail(ids, it) })

    /** The reward is earned by watching to the end: the close's RewardInfo says whether the view was complete. */
    fun showFromBid(activity: Activity) = play(
        activity, ad, { listener?.onShowFail(ids, it) }, { listener?.onAdShow(ids) },
        { listener?.onVideoAdClicked(ids) }, { listener?.onVideoComplete(ids) }, { listener?.onAdClose(ids, it) },
    )
}
