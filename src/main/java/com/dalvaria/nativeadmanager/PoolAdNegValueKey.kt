/*
 * Sort key that negates value, so ascending order lists higher-value pool ads first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

private class PoolAdNegValueKey : (PoolAd) -> Comparable<*> {
    override fun invoke(it: PoolAd): Comparable<*> = -it.value
}
