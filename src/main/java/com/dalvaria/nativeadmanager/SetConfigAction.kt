/*
 * Applies a new configuration to NativeFAManager's shared settings: the target network set, the
 * per-id ad cap and the preload delay. It then recomputes the counts, logs them and re-evaluates
 * every id.
 */
package com.dalvaria.nativeadmanager

import android.util.Log
import com.dalvaria.nativeadmanager.NativeFAManager.evaluateAll
import com.dalvaria.nativeadmanager.NativeFAManager.maxAdsPerId
import com.dalvaria.nativeadmanager.NativeFAManager.poolCount
import com.dalvaria.nativeadmanager.NativeFAManager.preloadDelayMs
import com.dalvaria.nativeadmanager.NativeFAManager.targetCount
import com.dalvaria.nativeadmanager.NativeFAManager.targetNetworks
import com.dalvaria.nativeadmanager.NativeFAManager.updateCounts

internal class SetConfigAction(
    private val parsed: Set<String>,
    private val maxPerId: Int,
    private val preloadDelaySeconds: Int
) : () -> Unit {
    override fun invoke() {
        targetNetworks = parsed
        // The cap floor is 1, so 0 or -3 becomes 1.
        maxAdsPerId = maxPerId.coerceAtLeast(1)
        // Negative seconds clamp to 0, and 5 gives 5000 ms. The multiply runs in Long because of
        // 1000L.
        preloadDelayMs = preloadDelaySeconds.coerceAtLeast(0) * 1000L
        // Counts are refreshed here so the log and evaluateAll follow the new settings.
        updateCounts()
        if (WLog.enabled) Log.d(
            "NativeFAManager",
            "setConfig: target=$parsed, trần $maxAdsPerId ad/id, preload sau ${preloadDelayMs}ms (pool $poolCount, target $targetCount)"
        )
        evaluateAll()
    }
}
