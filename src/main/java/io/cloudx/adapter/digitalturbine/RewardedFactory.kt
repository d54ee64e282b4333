/*
 * Builds Digital Turbine rewarded adapters from CloudX creation params. Besides the shared fields,
 * it forwards the reward and reads the reward-on-grant flag from the local extras.
 */
package io.cloudx.adapter.digitalturbine

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

@Suppress("InternalInneractiveUse")
internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    /**
     * rewardOnGrant is true only when the local extras hold Boolean true under
     * cloudx_reward_on_grant.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter = DigitalTurbineRewardedAdapter(
        context = params.context,
        serverExtras = params.serverExtras,
        adm = params.adm,
        reward = params.reward,
        listener = params.listener,
        logger = params.logger,
        rewardOnGrant = params.localExtras.rewardOnGrant(),
    )
}
