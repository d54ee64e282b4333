/*
 * Supplies a Mintegral bid token as extras for bid requests and reports the result to the
 * listener. It first checks that the Mintegral SDK is initialized. It then asks BidManager for a
 * buyer UID, filtered by the Mintegral ad type mapped from the ad format. The token is returned in
 * a Bundle; otherwise a CloudX error is reported.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import com.mbridge.msdk.mbbid.out.BidConstants
import com.mbridge.msdk.mbbid.out.BidManager

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    /**
     * The host is asked to call provideExtras off the main thread.
     */
    override val extrasThreadRequirement: CloudXAdapterThreadRequirement =
        CloudXAdapterThreadRequirement.BACKGROUND

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val logger: CloudXLogger = params.logger
        val context = params.context

        // Check SDK initialization
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized, cannot get bid token")
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Mintegral SDK not initialized"
                )
            )
            return
        }

        val adType = params.adFormat.toMintegralBidAdType()
        logger.d("Requesting Mintegral buyer UID for format ${params.adFormat.name} (adType=$adType)")

        try {
            val bidParam = buildMap { put(BidConstants.BID_FILTER_KEY_AD_TYPE, adType) }
            val buyerUid = BidManager.getBuyerUid(context.applicationContext, bidParam)

            // A null or empty UID is reported as an internal error rather than passed on as an
            // empty token.
            if (buyerUid.isNullOrEmpty()) {
                logger.w("Mintegral bid token is null or empty")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Mintegral bid token is null or empty")
                )
            } else {
                logger.d("Bid token collected successfully")
                val bundle = Bundle().apply {
                    putString("bid_token", buyerUid)
                }
                params.listener.onExtrasProvided(bundle)
            }
        } catch (e: Exception) {
            // Any exception raised while fetching the token becomes ADAPTER_INTERNAL_ERROR, with
            // the exception attached as the cause.
            logger.e("Failed to get Mintegral buyer UID", e)
            params.listener.onExtrasProvisionFailed(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Failed to get Mintegral buyer UID", e)
            )
        }
    }
}
