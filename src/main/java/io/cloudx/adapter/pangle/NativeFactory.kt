/*
 * Builds a Pangle native adapter from the host params; unlike the interstitial factory, it also
 * passes the context and the caller's localExtras.
 */
package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

public object NativeFactory : CloudXNativeAdAdapterFactory() {
    public override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return PangleNativeAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
