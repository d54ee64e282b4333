package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.tierOrder

/** Thứ tự trong evaluateAll: tier → value (cao trước). */
internal object EvaluateTierKey : (IdState) -> Comparable<*> {
    /**
     * Ascending tierOrder, so a lower value sorts first.
     */
    override fun invoke(it: IdState): Int = tierOrder(it.tier)
}
