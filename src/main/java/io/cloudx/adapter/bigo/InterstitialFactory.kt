/*
 * Builds a new BigoInterstitialAdapter for each interstitial request, passing along the server
 * extras, ad markup, SDK version, listener and logger from the request parameters.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

internal object InterstitialFactory : CloudXInterstitialAdapterFactory() {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter {
        return BigoInterstitialAdapter(
            params.serverExtras,
            params.adm,
            params.sdkVersion,
            params.listener,
            params.logger,
        )
    }
}
