/*
 * Creates the Mintegral native ad adapter by passing the context, server and local extras, ad
 * markup, listener and logger from the params straight to MintegralNativeAdapter, without
 * validating any of them.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return MintegralNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            localExtras = params.localExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
