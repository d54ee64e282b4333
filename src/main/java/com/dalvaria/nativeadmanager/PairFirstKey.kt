/*
 * Sort key that picks the first Int of a pair.
 */
package com.dalvaria.nativeadmanager

private class PairFirstKey : (Pair<Int, Int>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, Int>): Comparable<*> = it.first
}
