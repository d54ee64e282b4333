/*
 * Fetches a Moloco bid token so it can be attached to a CloudX bid request. provideExtras returns
 * at once, and the result arrives later through the token callback. Each callback calls one of the
 * listener's two methods: the success path with a Bundle, or the failure path with an adapter
 * internal error.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoBidTokenListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

/**
 * Provides Moloco-specific extras for bid requests.
 * This provider collects the Moloco bid token and hands it to the listener as extras.
 */
internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        // Uses the application context instead of the supplied one, so no activity-scoped context
        // is handed to the Moloco SDK.
        val context = params.context.applicationContext

        logger.d("Requesting Moloco bid token")

        val molocoMediationInfo = getMolocoMediationInfo()

        Moloco.getBidToken(
            molocoMediationInfo,
            context,
            object : MolocoBidTokenListener {
                override fun onBidTokenResult(bidToken: String, error: MolocoAdError.ErrorType?) {
                    // A null error type is the only success test. The token string itself is not
                    // checked, so an empty token would still be delivered as extras.
                    if (error == null) {
                        logger.d("Bid token collected successfully")
                        val extras = Bundle().apply {
                            putString("bid_token", bidToken)
                        }
                        params.listener.onExtrasProvided(extras)
                    } else {
                        val msg = "Moloco bid token error: ${error.description}"
                        logger.e(msg)
                        params.listener.onExtrasProvisionFailed(
                            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(msg)
                        )
                    }
                }
            }
        )
    }
}
