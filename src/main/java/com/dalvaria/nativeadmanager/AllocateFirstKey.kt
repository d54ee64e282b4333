package com.dalvaria.nativeadmanager

/** Khóa sắp xếp trong allocate: theo phần tử thứ nhất. */
internal object AllocateFirstKey : (Pair<Int, Int>) -> Comparable<*> {
    /**
     * Ascending by first, so (1, 9) sorts before (2, 0).
     */
    override fun invoke(it: Pair<Int, Int>): Int = it.first
}
