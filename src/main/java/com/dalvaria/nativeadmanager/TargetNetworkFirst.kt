package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

/** Xếp ad thuộc mạng mục tiêu lên trước. */
internal class TargetNetworkFirst(
    private val targets: Set<String>
) : (PoolAd) -> Comparable<*> {
    /**
     * An empty targets set gives every ad key 1, so the order is unchanged.
     */
    override fun invoke(it: PoolAd): Int = if (it.network in targets) 0 else 1
}
