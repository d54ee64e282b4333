/*
 * Builds a new UnityAdsInterstitialAdapter on each create call from the request's serverExtras,
 * adm, listener, logger and SDK version. Unlike the ad-view factory, it passes no size.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory: CloudXInterstitialAdapterFactory() {

    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        UnityAdsInterstitialAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion
        )
}
