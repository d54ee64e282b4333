/*
 * Builds Moloco native adapters from CloudX params, passing server extras, the native-in-ad-view
 * flag read from local extras, the ad markup, the listener and the logger.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams

internal object NativeFactory : CloudXNativeAdAdapterFactory() {

    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter {
        return MolocoNativeAdapter(
            params.serverExtras,
            params.localExtras.isNativeInAdView(),
            params.adm,
            params.listener,
            params.logger
        )
    }

}
