/*
 * Sort key giving 0 when the pair's first index has exactly one slot, so those sort first.
 */
package com.dalvaria.nativeadmanager

private class SingleSlotKey(private val slotsPer: List<Int>) : (Pair<Int, Int>) -> Comparable<*> {
    override fun invoke(it: Pair<Int, Int>): Comparable<*> = if (slotsPer[it.first] == 1) 0 else 1
}
