package io.cloudx.adapter.mintegral

import com.mbridge.msdk.mbbid.out.BidConstants

import io.cloudx.sdk.CloudXAdFormat

private const val EXTRA_BID_TOKEN = "bid_token"

/**
 * Maps a CloudX ad format to Mintegral's `BidConstants.BID_FILTER_VALUE_AD_TYPE_*` value.
 *
 * INTERSTITIAL maps to interstitial-video, APP_OPEN to SPLASH, and banner and
 * mrec both ask Mintegral for `BANNER`.
 */
internal fun CloudXAdFormat.toMintegralBidAdType(): String = when (name) {
    // Branches compare name strings, so the match depends only on each format's name. Because MREC
    // shares BANNER, banner and mrec bid requests carry the same ad type.
    CloudXAdFormat.INTERSTITIAL.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO
    CloudXAdFormat.APP_OPEN.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_SPLASH
    CloudXAdFormat.BANNER.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
    CloudXAdFormat.MREC.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
    CloudXAdFormat.REWARDED.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO
    CloudXAdFormat.NATIVE.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_NATIVE
    // Any other format falls back to a banner bid.
    else -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
}
