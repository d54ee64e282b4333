/*
 * Sort key that negates value, so ascending order puts higher values first.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState

private class IdStateNegValueKey : (IdState) -> Comparable<*> {
    override fun invoke(it: IdState): Comparable<*> = -it.value
}
