/*
 * Builds one new MintegralInterstitialAdapter per create call from the CloudX interstitial
 * parameters.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/** Creates Mintegral interstitial adapters from the CloudX adapter parameters. */
object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    /**
     * Copies context, serverExtras, adm, listener and logger from params unchanged, with no checks
     * here.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        MintegralInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger,
        )
}
