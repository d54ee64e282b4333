/*
 * Sort key giving 0 to ads whose network is in targets and 1 otherwise, so target networks sort
 * first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

private class PoolAdTargetKey(private val targets: Set<String>) : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Comparable<*> = if (it.network in targets) 0 else 1
}
