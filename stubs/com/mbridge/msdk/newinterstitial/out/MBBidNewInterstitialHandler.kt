// Stand-in for the Mintegral network SDK (can't be had here): the bid interstitial and its listener.
package com.mbridge.msdk.newinterstitial.out

import android.app.Activity
import android.content.Context
import com.mbridge.msdk.out.BidAd
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.loadBid
import com.mbridge.msdk.out.play

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(ids: MBridgeIds)
    fun onResourceLoadSuccess(ids: MBridgeIds)
    fun onResourceLoadFail(ids: MBridgeIds, errorMsg: String?)
    fun onAdShow(ids: MBridgeIds)
    fun onShowFail(ids: MBridgeIds, errorMsg: String?)
    fun onAdClicked(ids: MBridgeIds)
    fun onAdClose(ids: MBridgeIds, info: RewardInfo?)
    fun onVideoComplete(ids: MBridgeIds)
    fun onAdCloseWithNIReward(ids: MBridgeIds, info: RewardInfo?)
    fun onEndcardShow(ids: MBridgeIds)
}

class MBBidNewInterstitialHandler(context: Context, placementId: String, unitId: String) {
    private val ids = MBridgeIds(placementId, unitId)
    private var listener: NewInterstitialListener? = null
    private var ad: BidAd? = null

    val isBidReady: Boolean get() = ad?.shown == false
    val creativeIdWithUnitId: String? get() = ad?.creativeId

    fun setInterstitialVideoListener(listener: NewInterstitialListener?) {
        this.listener = listener
    }

    fun loadFromBid(token: String) = loadBid(ids, token, {
        ad = it
        listener?.onLoadCampaignSuccess(ids)
        listener?.onResourceLoadSuccess(ids)
    }, { listener?.onResourceLoadFail(ids, it) })

    /**
     * Unlike the real ad, which waits for the viewer, this stub reports show, click, completion
     * and close at once, and it never calls onEndcardShow or onAdCloseWithNIReward.
     */
    fun showFromBid(activity: Activity) = play(
        activity, ad, { listener?.onShowFail(ids, it) }, { listener?.onAdShow(ids) },
        { listener?.onAdClicked(ids) }, { listener?.onVideoComplete(ids) }, { listener?.onAdClose(ids, it) },
    )
}
