/*
 * Builds a MolocoAdViewAdapter for banner-style placements by passing every field of the CloudX
 * params straight through, in constructor order.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        // No checks happen here, so any missing value reaches the adapter unchanged.
        return MolocoAdViewAdapter(
            params.context,
            params.adUnitId,
            params.serverExtras,
            params.adm,
            params.adViewSize,
            params.listener,
            params.logger
        )
    }
}
