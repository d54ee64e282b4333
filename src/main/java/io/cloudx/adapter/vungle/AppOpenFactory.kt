/*
 * Builds a Vungle app-open adapter from the CloudX params, forwarding each field by name.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/**
 * Factory for creating App Open adapters for Vungle
 */
internal object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter {
        // Each call returns a new adapter, so no adapter instance is shared between loads.
        return VungleAppOpenAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
