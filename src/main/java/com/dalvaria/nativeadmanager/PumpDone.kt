/*
 * Completion callback for a queued load. It clears queueBusy, re-evaluates st, then calls pump,
 * whatever success is.
 */
package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.evaluate
import com.dalvaria.nativeadmanager.NativeFAManager.pump
import com.dalvaria.nativeadmanager.NativeFAManager.queueBusy

internal class PumpDone(private val st: IdState) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Reset first so pump() sees queueBusy false.
        queueBusy = false
        evaluate(st)
        pump()
    }
}
