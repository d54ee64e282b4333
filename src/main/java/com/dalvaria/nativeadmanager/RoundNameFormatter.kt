/*
 * Renders a pool entry as "[tier] network", with "?" for an empty network.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

internal object RoundNameFormatter : (PoolAd) -> CharSequence {
    override fun invoke(it: PoolAd) =
        "[${it.tier}] ${it.network.ifEmpty { "?" }}"
}
