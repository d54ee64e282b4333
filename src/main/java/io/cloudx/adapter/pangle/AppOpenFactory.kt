package io.cloudx.adapter.pangle

import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

public object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    public override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter {
        // params.adm is passed as adm. Unlike the banner and interstitial factories,
        // this one also passes the context.
        return PangleAppOpenAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = params.listener,
            logger = params.logger
        )
    }
}
