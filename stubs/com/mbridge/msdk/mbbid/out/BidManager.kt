// Stand-in for the Mintegral network SDK (can't be had here): the buyer uid a bid request carries.
package com.mbridge.msdk.mbbid.out

import android.content.Context
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.out.MBridgeSDKFactory

object BidConstants {
    const val BID_FILTER_KEY_AD_TYPE = "ad_type"
    const val BID_FILTER_VALUE_AD_TYPE_BANNER = "banner"
    const val BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO = "interstitial_video"
    const val BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO = "reward_video"
    const val BID_FILTER_VALUE_AD_TYPE_SPLASH = "splash"
    const val BID_FILTER_VALUE_AD_TYPE_NATIVE = "native"
}

object BidManager {
    /** What the exchange bids on: the app, the ad type asked for, the consent given and the channel; null before init. */
    @JvmStatic fun getBuyerUid(context: Context, filter: Map<String, String>?): String? {
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        if (sdk.getStatus() != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED) return null
        return listOf(
            "app=${sdk.appId}", "type=${filter?.get(BidConstants.BID_FILTER_KEY_AD_TYPE)}",
            "consent=${sdk.consent}", "dnt=${sdk.doNotTrack}", "ch=${Aa.channel}",
        ).joinToString(";")
    }
}
