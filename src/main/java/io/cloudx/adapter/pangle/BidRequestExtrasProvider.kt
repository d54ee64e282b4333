package io.cloudx.adapter.pangle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.init.PAGBidCallback
import com.bytedance.sdk.openadsdk.api.init.PAGBidError
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

import org.json.JSONObject

import android.os.Bundle

/**
 * Provides Pangle-specific bid request extras for server-side bidding.
 *
 * Calls [PAGSdk.getBiddingToken] to collect the Pangle bid token and provides it,
 * together with the `target_region` parsed from it when present, as bid request extras.
 */
public object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context

        // If the SDK is not ready, fail at once without asking for a token. The listener then gets
        // only the failure callback.
        if (!PAGSdk.isInitSuccess()) {
            logger.e("Pangle SDK not initialized, cannot get bid token")
            listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Pangle SDK not initialized")
            )
            return
        }

        // Build bidding request with format-specific size and placement ID.
        val biddingRequest = PAGBiddingRequest()
        // This is the same adx id that Initializer sets on PAGConfig.
        biddingRequest.setAdxId("312")

        // Set banner size for banner/MREC formats.
        toPAGBannerSize(params.adFormat)?.let { biddingRequest.setBannerSize(it) }

        // Set slotId only if a placement ID is available for this ad unit.
        val placementId = getPanglePlacementIdForAdUnit(params.serverExtras, params.adUnitId)
        // With no placement id, the request is sent without a slot id and a token is still
        // requested.
        if (placementId != null) {
            biddingRequest.setSlotId(placementId)
            logger.d("Set slot ID on bidding request: $placementId")
        } else {
            logger.d("No placement available for bidding request ad unit: ${params.adUnitId}")
        }
        logger.d("Bidding request: adxId=312, slotId=$placementId, bannerSize=${biddingRequest.bannerSize}")

        val pagBidCallback = object : PAGBidCallback {
            override fun onBiddingTokenCollected(biddingToken: String) {
                logger.d("Bid token collected (${biddingToken.length} chars)")

                // bid_token is always present. target_region is added only when the token parses
                // as JSON and holds a non-empty value.
                val extras = Bundle()
                extras.putString("bid_token", biddingToken)

                // Extract target_region from the JSON bid token and pass it in extras.
                val region = parseTargetRegion(biddingToken, logger)
                if (region != null) {
                    logger.d("Parsed target_region=$region from bid token")
                    extras.putString("target_region", region)
                } else {
                    logger.d("No target_region found in bid token")
                }

                logger.d("Providing extras: keys=${extras.keySet()}")
                listener.onExtrasProvided(extras)
            }

            override fun onBiddingTokenFailed(error: PAGBidError) {
                logger.e("Bid token collection failed: ${error.message}")
                listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Pangle bid token error: ${error.message}"
                    )
                )
            }
        }

        // provideExtras returns without waiting for the token; the listener is called only from
        // pagBidCallback.
        PAGSdk.getBiddingToken(context, biddingRequest, pagBidCallback)
    }

    /**
     * Parses the `target_region` field from the Pangle bid token JSON.
     * Returns null if the field is absent or the token cannot be parsed.
     */
    private fun parseTargetRegion(bidToken: String, logger: CloudXLogger): String? {
        // optString returns "" for a missing key, so both a missing and an empty region map to
        // null. A token that is not JSON throws, is caught, and also yields null, so the token
        // itself is still provided.
        return try {
            val json = JSONObject(bidToken)
            json.optString("target_region").takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            logger.d("Could not parse target_region from bid token")
            null
        }
    }

    /**
     * BANNER maps to 320x50 and MREC to 300x250. All other formats leave the request without a
     * banner size.
     */
    private fun toPAGBannerSize(format: CloudXAdFormat): PAGBannerSize? = when (format) {
        CloudXAdFormat.BANNER -> PAGBannerSize.BANNER_W_320_H_50
        CloudXAdFormat.MREC -> PAGBannerSize.BANNER_W_300_H_250
        else -> null
    }
}
