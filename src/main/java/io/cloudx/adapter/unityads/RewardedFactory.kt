/*
 * Builds a new UnityAdsRewardedAdapter on each create call from the request's fields, including
 * the reward. It also reads rewardOnGrant from the local extras and passes that value to the
 * adapter unchanged.
 */
package io.cloudx.adapter.unityads

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

internal object RewardedFactory : CloudXRewardedAdapterFactory() {
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter =
        UnityAdsRewardedAdapter(
            serverExtras = params.serverExtras,
            adm = params.adm,
            reward = params.reward,
            listener = params.listener,
            logger = params.logger,
            sdkVersion = params.sdkVersion,
            rewardOnGrant = params.localExtras.rewardOnGrant()
        )
}
