/*
 * Groups pool entries by network name for Kotlin grouping operations such as counting per network.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

private class UpdateCountsGrouping(private val source: Iterable<PoolAd>) : Grouping<PoolAd, String> {
    override fun keyOf(element: PoolAd) = element.network
    override fun sourceIterator() = source.iterator()
}
