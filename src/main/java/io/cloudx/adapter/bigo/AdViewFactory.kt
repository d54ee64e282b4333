/*
 * Builds a new BigoAdViewAdapter on each create call, passing the server extras, adm bid payload,
 * view size, SDK version, listener and logger straight from the params.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        BigoAdViewAdapter(
            params.serverExtras,
            params.adm,
            params.adViewSize,
            params.sdkVersion,
            params.listener,
            params.logger,
        )
}
