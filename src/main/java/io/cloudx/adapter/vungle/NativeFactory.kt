/*
 * Builds a Vungle native ad adapter from the CloudX params, forwarding the context, server extras,
 * ad markup, listener and logger.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

/**
 * Factory for creating Native Ad adapters for Vungle
 */
internal object NativeFactory : CloudXNativeAdAdapterFactory() {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        // A new adapter is built on every call, and nothing is cached in this object.
        return VungleNativeAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
