/*
 * Supplies bid request extras by asking the Vungle SDK for a bidding token and reporting the
 * outcome through the params listener. The method returns before the token arrives, and the
 * listener is called from whichever of the two callbacks the SDK invokes: onExtrasProvided on
 * success, onExtrasProvisionFailed on error.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider

import android.os.Bundle

/**
 * Extras/signals injection provider for Vungle.
 * Obtains a bid token from VungleAds.getBiddingToken() and provides it as bid request extras.
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        val context = params.context

        logger.d("Requesting Vungle bid token")

        VungleAds.getBiddingToken(context, object : BidTokenCallback {
            override fun onBidTokenCollected(bidToken: String) {
                logger.d("Bid token collected successfully")
                // On success the bundle carries only the token, under the key "bid_token".
                val extras = Bundle().apply {
                    putString("bid_token", bidToken)
                }
                params.listener.onExtrasProvided(extras)
            }

            override fun onBidTokenError(errorMessage: String) {
                logger.e("Bid token collection failed: $errorMessage")
                // A token error is reported as an internal adapter error whose message includes
                // the text from Vungle.
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "Vungle bid token error: $errorMessage"
                    )
                )
            }
        })
    }
}
