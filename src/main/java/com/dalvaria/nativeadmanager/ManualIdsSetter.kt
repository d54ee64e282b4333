/*
 * Applies a parsed map from manual ID to value. It stores the map, retires manual states that are
 * no longer active, then creates or updates one state per entry and queues any that are not yet
 * tried.
 */
package com.dalvaria.nativeadmanager

import android.util.Log
import com.dalvaria.nativeadmanager.NativeFAManager.IdState

private class ManualIdsSetter(private val parsed: MutableMap<String, Float>) : () -> Unit {
    override fun invoke() {
        NativeFAManager.manualIds = parsed

        // Bỏ các manual-ID không còn active.
        NativeFAManager.idStates.values
            .filter { it.manual && !NativeFAManager.isActive(it) }
            .forEach { NativeFAManager.retire(it) }

        // Nhập/cập nhật manual-ID theo đúng giá trị được gửi sang.
        for ((id, v) in parsed) {
            NativeFAManager.idStates.getOrPut(id) { IdState(id, "manual") }.apply {
                tier = "manual"
                value = v
                // Only states that are neither attempted nor busy are enqueued, so an ID that is
                // already tried or loading takes the new value without a second request.
                if (!attempted && !busy) NativeFAManager.enqueue(this)
            }
        }
        if (WLog.enabled) Log.d("NativeFAManager", "setManualIds: $parsed")
    }
}
