package com.dalvaria.nativeadmanager

/** Khóa sắp xếp trong allocate: theo phần tử thứ hai. */
internal object AllocateSecondKey : (Pair<Int, Int>) -> Comparable<*> {
    /**
     * Ascending by second, so (5, 1) sorts before (0, 2).
     */
    override fun invoke(it: Pair<Int, Int>): Int = it.second
}
