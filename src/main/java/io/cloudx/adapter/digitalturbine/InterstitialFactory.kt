/*
 * Builds Digital Turbine interstitial adapters for the CloudX SDK, passing each request's context,
 * server extras, ad markup, listener and logger straight into a new
 * DigitalTurbineInterstitialAdapter.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

@Suppress("InternalInneractiveUse")
internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter = DigitalTurbineInterstitialAdapter(
        context = params.context,
        serverExtras = params.serverExtras,
        adm = params.adm,
        listener = params.listener,
        logger = params.logger,
    )
}
