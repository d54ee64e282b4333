/*
 * Replaces the target caps with a parsed map, then re-evaluates all IDs so the new caps take
 * effect.
 */
package com.dalvaria.nativeadmanager

import android.util.Log

private class TargetCapsSetter(private val parsed: MutableMap<String, Int>) : () -> Unit {
    override fun invoke() {
        NativeFAManager.targetCaps = parsed
        if (WLog.enabled) Log.d("NativeFAManager", "setTargetCaps: $parsed")
        NativeFAManager.evaluateAll()
    }
}
