/*
 * Builds a new BigoRewardedAdapter for each rewarded request, passing the server extras, ad
 * markup, reward, SDK version, listener and logger from the request parameters.
 */
package io.cloudx.adapter.bigo

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return BigoRewardedAdapter(
            params.serverExtras,
            params.adm,
            params.reward,
            params.sdkVersion,
            params.listener,
            params.logger,
        )
    }
}
