/*
 * Creates the Mintegral rewarded adapter, passing context, server extras, ad markup, reward,
 * listener and logger positionally, so their order must match MintegralRewardedAdapter's
 * constructor.
 */
package io.cloudx.adapter.mintegral

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return MintegralRewardedAdapter(
            params.context,
            params.serverExtras,
            params.adm,
            params.reward,
            params.listener,
            params.logger
        )
    }
}
