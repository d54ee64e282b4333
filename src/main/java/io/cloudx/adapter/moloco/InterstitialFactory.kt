/*
 * Builds a MolocoInterstitialAdapter from CloudX interstitial params, forwarding each field
 * unchanged. Unlike the ad view factory, it passes no view size.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return MolocoInterstitialAdapter(
            params.context,
            params.adUnitId,
            params.serverExtras,
            params.adm,
            params.listener,
            params.logger
        )
    }
}
