/*
 * Fetches a Unity Ads bid token for one ad format and hands it to the caller as bid-request
 * extras. provideExtras maps the CloudX format with toUnityAdFormat and builds a token
 * configuration carrying the cloudx mediation info. It then calls UnityAds.getToken, whose
 * callback reports either a Bundle or an error through params.listener. The result arrives only
 * through that callback, never as a return value.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.MediationInfo
import com.unity3d.ads.TokenConfiguration
import com.unity3d.ads.UnityAds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.toCloudXError

internal object BidRequestExtrasProvider : CloudXAdapterBidRequestExtrasProvider() {

    // Identifies the adapter as the "cloudx" mediation layer when requesting tokens.
    private fun mediationInfo(sdkVersion: String): MediationInfo =
        MediationInfo("cloudx", sdkVersion, "4.21.0.2")

    override fun provideExtras(params: CloudXAdapterBidExtrasParams) {
        val log = params.logger
        val adFormat = params.adFormat
        val unityFormat = toUnityAdFormat(adFormat)
        val conf = TokenConfiguration.Builder(unityFormat)
            .withMediationInfo(mediationInfo(params.sdkVersion))
            .build()

        log.d("Requesting Unity Ads bid token for format: ${adFormat.name}")

        // A null token is reported through the failure callback.
        UnityAds.getToken(conf) { token ->
            if (token != null) {
                log.d("Bid token collected successfully")
                // The Bundle holds just this one entry, so the consumer of the extras must read
                // the exact key "bid_token".
                val extras = Bundle().apply { putString("bid_token", token) }
                params.listener.onExtrasProvided(extras)
            } else {
                log.e("Bid token is null")
                params.listener.onExtrasProvisionFailed(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Unity bid token is null")
                )
            }
        }
    }
}
