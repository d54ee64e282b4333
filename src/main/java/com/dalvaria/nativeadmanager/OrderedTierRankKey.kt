/*
 * Sort key mapping each PoolAd's tier through tierRank, so ascending sorts put lower ranks first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd
import com.dalvaria.nativeadmanager.NativeFAManager.tierRank

internal object OrderedTierRankKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Int = tierRank(it.tier)
}
