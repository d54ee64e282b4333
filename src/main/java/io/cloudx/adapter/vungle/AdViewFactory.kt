package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

/**
 * Factory for creating AdView adapters for Vungle
 */
internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    /**
     * Each call builds a new adapter from the shared params.
     */
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        return VungleAdViewAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
    }
}
