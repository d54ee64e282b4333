package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

public object AdViewFactory : CloudXAdViewAdapterFactory() {
    public override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter {
        // params.adm is passed as adm. Unlike the app-open and native factories, no
        // context is passed.
        return PangleAdViewAdapter(
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger
        )
    }
}
