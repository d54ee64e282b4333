package com.dalvaria.nativeadmanager

import android.util.Log
import com.dalvaria.nativeadmanager.NativeFAManager.activeIds
import com.dalvaria.nativeadmanager.NativeFAManager.idStates
import com.dalvaria.nativeadmanager.NativeFAManager.isActive

/** Đổi bộ id đang dùng; id đã thử mà không còn active thì cho nghỉ. */
internal class SetActiveIdsAction(private val parsed: Set<String>) : () -> Unit {
    override fun invoke() {
        activeIds = parsed
        // Only ids already attempted are retired; untried ids outside the new set are left alone.
        // Filtering into a list first lets retire run over a snapshot.
        val retire = idStates.values.filter { it.attempted && !isActive(it) }
        retire.forEach { NativeFAManager.retire(it) }
        if (WLog.enabled) {
            Log.d(
                "NativeFAManager",
                "setActiveIds: ${parsed.size} id đang dùng, cho nghỉ ${retire.map { it.id }}"
            )
        }
    }
}
