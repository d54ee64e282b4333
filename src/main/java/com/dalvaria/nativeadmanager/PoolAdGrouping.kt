/*
 * Lets Kotlin Grouping operations such as eachCount or fold tally pool ads per network string.
 */
package com.dalvaria.nativeadmanager

// Nhóm PoolAd theo network.
class PoolAdGrouping(private val source: Iterable<NativeFAManager.PoolAd>) :
    Grouping<NativeFAManager.PoolAd, String> {
    override fun sourceIterator(): Iterator<NativeFAManager.PoolAd> = source.iterator()
    override fun keyOf(element: NativeFAManager.PoolAd): String = element.network
}
