package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Factory for creating Meta rewarded ad adapters.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * The placement ID comes from params.adm rather than a separate field. The server extras pass
     * through unchanged as extrasData.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        return MetaRewardedAdapter(
            context = params.context,
            extrasData = params.serverExtras,
            placementId = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger
        )
    }
}
