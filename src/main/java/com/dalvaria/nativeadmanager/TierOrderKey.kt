/*
 * Sort key that orders id states by tierOrder of their tier, as computed by NativeFAManager.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.tierOrder

private class TierOrderKey : (IdState) -> Comparable<*> {
    override fun invoke(it: IdState): Comparable<*> = tierOrder(it.tier)
}
