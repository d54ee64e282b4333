/*
 * Orders pairs by their Float second value, largest first.
 */
package com.dalvaria.nativeadmanager

internal class DescendingByValueComparator : Comparator<Pair<*, Float>> {
    override fun compare(a: Pair<*, Float>, b: Pair<*, Float>): Int = b.second.compareTo(a.second)
}
