/*
 * Collects the InMobi bid token for a CloudX bid request and reports one result per call to the
 * listener. It reports a failure when the InMobi SDK is not initialized or when the token comes
 * back null or empty, and otherwise passes a Bundle holding the token. Each failure path returns
 * right after notifying, so the listener never gets both outcomes.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle
import com.inmobi.sdk.InMobiSdk
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * provideExtras is run off the main thread, because the token comes from a blocking call that
     * returns it directly.
     */
    override val extrasThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger = params.logger

        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized")
            )
            return
        }

        val partnerExtras = getInMobiExtras(params.sdkVersion)

        logger.d("Requesting InMobi token with partner extras: $partnerExtras")

        val token = InMobiSdk.getToken(partnerExtras, null)

        if (token.isNullOrEmpty()) {
            logger.w("InMobi bid token is null or empty")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("InMobi bid token is null or empty")
            )
            return
        }

        logger.d("Bid token collected successfully")

        val bundle = Bundle().apply {
            // Code that reads this bundle must use the key bid_token.
            putString("bid_token", token)
        }
        params.listener.onExtrasProvided(bundle)
    }
}
