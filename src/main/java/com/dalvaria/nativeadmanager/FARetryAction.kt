/*
 * Runs as a no-argument callback. It reports failure to Unity only when nothing is pooled and
 * nothing is loading. It then turns on preloading and re-evaluates every ID.
 */
package com.dalvaria.nativeadmanager

import android.util.Log

internal object FARetryAction : () -> Unit {
    override fun invoke() {
        // Pool trống và không còn request nào -> báo OnAdFailed về Unity.
        if (NativeFAManager.poolCount == 0 && NativeFAManager.inFlightCount == 0) {
            if (WLog.enabled) Log.w("NativeFAManager", "Hết list, pool rỗng và không còn request nào -> OnAdFailed")
            NativeFAManager.sendToUnity("OnAdFailed", "false|Không load được ad nào")
        }
        // Preloading is only ever switched on here, never off, so this log appears on the call
        // that makes the change.
        if (!NativeFAManager.preloadEnabled) {
            NativeFAManager.preloadEnabled = true
            if (WLog.enabled) Log.d("NativeFAManager", "Feed hết list lần đầu -> bật preload (trần ${NativeFAManager.maxAdsPerId} ad/id)")
        }
        NativeFAManager.evaluateAll()
    }
}
