package com.dalvaria.nativeadmanager

import android.util.Log

// Đổi chỉ tiêu rồi đánh giá lại.
internal class TargetCapsAction(private val parsed: Map<String, Int>) : () -> Unit {
    override fun invoke() {
        NativeFAManager.targetCaps = parsed
        if (WLog.enabled) Log.d("NativeFAManager", "setTargetCaps: $parsed")
        // Re-evaluates right away, so the new caps are applied at once.
        NativeFAManager.evaluateAll()
    }
}
