/*
 * Sort key returning each PoolAd's seq, so lower seq sorts first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

internal object OrderedSeqKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Long = it.seq
}
