/*
 * Builds a short pool ad label, e.g. tier A with an empty network gives "[A]?".
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

private class PoolAdLabel : (PoolAd) -> CharSequence {
    override fun invoke(p: PoolAd): CharSequence {
        val nw = if (p.network.isEmpty()) "?" else p.network
        return "[${p.tier}]$nw"
    }
}
