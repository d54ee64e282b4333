/*
 * Sort key that orders pool ads by tierRank of their tier, as computed by NativeFAManager.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd
import com.dalvaria.nativeadmanager.NativeFAManager.tierRank

private class TierRankKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Comparable<*> = tierRank(it.tier)
}
