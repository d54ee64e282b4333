package io.cloudx.adapter.moloco

import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

public object RewardedFactory : CloudXRewardedAdapterFactory() {
    public override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter {
        // rewardOnGrant is derived from the caller's localExtras. The other params are passed
        // straight through, with adUnitId passed as placementId.
        return MolocoRewardedAdapter(
            context = params.context,
            placementId = params.adUnitId,
            serverExtras = params.serverExtras,
            adm = params.adm,
            cloudXReward = params.reward,
            accessListener = params.listener,
            logger = params.logger,
            rewardOnGrant = rewardOnGrant(params.localExtras)
        )
    }
}
