package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory : CloudXAdViewAdapterFactory() {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        // As in the Meta factory, params.adm becomes the placement ID. The requested adViewSize is
        // passed on as the banner size.
        return MintegralAdViewAdapter(
            context = params.context,
            extrasData = params.serverExtras,
            placementId = params.adm,
            size = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
        )
    }
}
