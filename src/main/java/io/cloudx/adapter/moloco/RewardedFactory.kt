/*
 * Builds a Moloco rewarded adapter from the host's rewarded params, copying each field into
 * MolocoRewardedAdapter.
 */
package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

public object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * The factory is a stateless object, so each call builds a new adapter, and nothing is shared
     * between ad loads through it.
     */
    public override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        // rewardOnGrant is derived from the caller's localExtras. The other params are passed
        // straight through.
        return MolocoRewardedAdapter(
            context = params.context,
            adUnitId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            rewardOnGrant = params.localExtras.rewardOnGrant()
        )
    }
}
