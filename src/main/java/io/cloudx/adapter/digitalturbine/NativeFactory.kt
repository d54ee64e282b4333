/*
 * Builds Digital Turbine native adapters, handing each request's context, server extras, ad
 * markup, listener and logger to a new DigitalTurbineNativeAdapter.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

@Suppress("InternalInneractiveUse")
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter = DigitalTurbineNativeAdapter(
        context = params.context,
        serverExtras = params.serverExtras,
        adm = params.adm,
        listener = params.listener,
        logger = params.logger,
    )
}
