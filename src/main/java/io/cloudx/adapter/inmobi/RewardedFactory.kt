/*
 * Builds a new InMobiRewardedAdapter for each request from the params. It passes the reward
 * through and reads the rewardOnGrant flag from localExtras with rewardOnGrant().
 */
package io.cloudx.adapter.inmobi

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/** Factory (CloudXRewardedAdapterFactory) for [InMobiRewardedAdapter]. */
object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        InMobiRewardedAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
            rewardOnGrant = params.localExtras.rewardOnGrant(),
        )
}
