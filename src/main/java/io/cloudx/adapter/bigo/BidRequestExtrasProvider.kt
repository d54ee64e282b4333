/*
 * Supplies the Bigo bidder token as bid-request extras. provideExtras first checks that the Bigo
 * SDK is initialized. It then fetches the token and reports the outcome through params.listener: a
 * Bundle holding the token under "bid_token", or an error. A missing SDK maps to
 * ADAPTER_NOT_INITIALIZED, and any other failure maps to ADAPTER_INTERNAL_ERROR.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement

import sg.bigo.ads.BigoAdSdk

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * Asks the caller to run provideExtras on a background thread rather than the main thread.
     */
    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized, cannot get bid token")
            return params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized")
            )
        }

        logger.d("Requesting Bigo Ads bidder token for format ${params.adFormat.name}")

        try {
            val bidderToken = BigoAdSdk.getBidderToken()
            // Both a null and an empty token fail here, so an empty value is never put into the
            // bundle.
            if (bidderToken.isNullOrEmpty()) {
                logger.w("Bigo Ads bid token is null or empty")
                return params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Bigo Ads bid token is null or empty")
                )
            }
            logger.d("Bid token collected successfully")
            val bundle = Bundle().apply {
                putString("bid_token", bidderToken)
            }
            params.listener.onExtrasProvided(bundle)
        } catch (e: Exception) {
            // Any Exception thrown in the try block, including one from getBidderToken or from
            // onExtrasProvided, is reported as ADAPTER_INTERNAL_ERROR with the exception attached
            // as the cause.
            logger.e("Failed to get Bigo Ads bidder token", e)
            return params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Failed to get Bigo Ads bidder token", e)
            )
        }
    }
}
