package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState

/** Thứ tự trong evaluateAll: tier → value (cao trước). */
internal object EvaluateValueKey : (IdState) -> Comparable<*> {
    /**
     * Negated so an ascending sort puts higher value first. For example, 5.0 becomes -5.0 and
     * sorts before 2.0.
     */
    override fun invoke(it: IdState): Float = -it.value
}
