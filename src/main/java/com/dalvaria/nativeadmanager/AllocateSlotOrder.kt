package com.dalvaria.nativeadmanager

/** Khóa sắp xếp trong allocate: mục có đúng 1 slot xếp trước. */
internal class AllocateSlotOrder(
    private val slotsPer: List<Int>
) : (Pair<Int, Int>) -> Comparable<*> {
    /**
     * Key 0 when slotsPer holds exactly 1 for cell.first, so ascending sorts put those pairs first.
     */
    override fun invoke(cell: Pair<Int, Int>): Int {
        return if (slotsPer[cell.first] == 1) 0 else 1
    }
}
