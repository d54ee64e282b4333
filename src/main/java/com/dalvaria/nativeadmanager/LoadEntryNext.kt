/*
 * Completion callback for loading entry[i]. It re-evaluates st, then loads entry from index i + 1
 * with the same gen and doneToken, whatever success is.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.evaluate
import com.dalvaria.nativeadmanager.NativeFAManager.loadEntry

internal class LoadEntryNext(
    private val st: IdState,
    private val activity: Activity,
    private val entry: List<IdState>,
    private val i: Int,
    private val gen: Int,
    private val doneToken: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        evaluate(st)
        // Thành công hay lỗi đều load id kế tiếp.
        loadEntry(activity, entry, i + 1, gen, doneToken)
    }
}
