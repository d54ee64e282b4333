/*
 * Builds a Vungle interstitial adapter by copying the context, server extras, ad markup, listener
 * and logger out of the CloudX params.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/**
 * Factory for creating interstitial adapters for Vungle.
 */
internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        // Each call returns a new adapter, and the factory object keeps no state between calls.
        return VungleInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
