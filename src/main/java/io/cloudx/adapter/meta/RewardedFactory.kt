package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Factory for creating Meta rewarded ad adapters.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * The placement ID comes from the server extras, which pass through unchanged; params.adm is
     * the bid payload.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return MetaRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger
        )
    }
}
