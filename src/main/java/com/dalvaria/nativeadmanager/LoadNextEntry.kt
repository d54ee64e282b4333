package com.dalvaria.nativeadmanager

import android.app.Activity
import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.evaluate
import com.dalvaria.nativeadmanager.NativeFAManager.loadEntry

/**
 * Bước [i] tải xong: đánh giá lại id đó rồi load tiếp bước i+1.
 */
private class LoadNextEntry(
    private val st: IdState,
    private val activity: Activity,
    private val entry: List<IdState>,
    private val i: Int,
    private val gen: Int,
    private val doneToken: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Runs on success and failure alike, so one failed id never stops the chain. The id is
        // re-evaluated before step i+1 starts.
        evaluate(st)
        loadEntry(activity, entry, i + 1, gen, doneToken)
    }
}
