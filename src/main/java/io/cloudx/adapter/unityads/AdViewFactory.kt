/*
 * Builds a new UnityAdsAdViewAdapter on each create call. It passes the request's serverExtras,
 * adm, view size, listener, logger and SDK version straight into the constructor, without checking
 * or changing any of them.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams

internal object AdViewFactory: CloudXAdViewAdapterFactory() {

    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter =
        UnityAdsAdViewAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            adViewSize = params.adViewSize,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
        )
}
