/*
 * Sort key that orders pool ads by their seq field.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

private class PoolAdSeqKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Comparable<*> = it.seq
}
