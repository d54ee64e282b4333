/*
 * Comparator that orders float-scored pairs from highest score down.
 */
package com.dalvaria.nativeadmanager

private class FloatDescComparator<T> : Comparator<Pair<T, Float>> {
    override fun compare(a: Pair<T, Float>, b: Pair<T, Float>) = compareValues(b.second, a.second)
}
