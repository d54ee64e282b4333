package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/** Factory (CloudXInterstitialAdapterFactory) for [InMobiInterstitialAdapter]. */
object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    /**
     * Each call builds a new adapter, and params.adm is passed through as adm.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        InMobiInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
        )
}
