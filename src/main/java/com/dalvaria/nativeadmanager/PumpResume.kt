package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.evaluate
import com.dalvaria.nativeadmanager.NativeFAManager.pump
import com.dalvaria.nativeadmanager.NativeFAManager.queueBusy

/** Tải xong → bỏ cờ queueBusy, đánh giá lại id đó rồi pump tiếp. */
private class PumpResume(private val st: IdState) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Cleared before pump() so the next queued id can start, and st is re-evaluated first.
        queueBusy = false
        evaluate(st)
        pump()
    }
}
