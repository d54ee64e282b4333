/*
 * Swaps in the new manual id map, retires manual states that are no longer active, then gives each
 * listed id a manual state with its value and enqueues it if untried and idle.
 */
package com.dalvaria.nativeadmanager

import android.util.Log

// Đổi danh sách manual rồi enqueue/loại id tương ứng.
internal class SetManualIdsAction(private val parsed: Map<String, Float>) : () -> Unit {
    override fun invoke() {
        NativeFAManager.manualIds = parsed
        // retire các id manual không còn active
        for (s in NativeFAManager.idStates.values.filter { it.manual && !NativeFAManager.isActive(it) }) {
            NativeFAManager.retire(s)
        }
        for ((id, value) in parsed) {
            // Existing states of any tier are reused and relabeled manual.
            val state = NativeFAManager.idStates.getOrPut(id) {
                NativeFAManager.IdState(id, "manual")
            }
            state.tier = "manual"
            state.value = value
            // Attempted or busy states just take the new value.
            if (!state.attempted && !state.busy) NativeFAManager.enqueue(state)
        }
        if (WLog.enabled) {
            Log.d("NativeFAManager", "setManualIds: $parsed")
        }
    }
}
