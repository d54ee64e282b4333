/*
 * Negates value so an ascending sort places higher-value PoolAds first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

internal object OrderedValueKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Float = -it.value
}
