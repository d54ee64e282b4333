/*
 * Sort key that picks the second Int of a pair.
 */
package com.dalvaria.nativeadmanager

private class PairSecondKey : (Pair<Int, Int>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, Int>): Comparable<*> = it.second
}
