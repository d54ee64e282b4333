/*
 * Builds a Vungle rewarded adapter from the CloudX params. Besides the fields the other factories
 * forward, it also passes the reward and a flag read from local extras.
 */
package io.cloudx.adapter.vungle

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Factory for creating rewarded ad adapters for Vungle.
 */
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        // rewardOnGrant is read from localExtras again each time an adapter is created.
        return VungleRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
    }
}
