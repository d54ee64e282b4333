package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.inFlightCount
import com.dalvaria.nativeadmanager.NativeFAManager.loadGeneration
import kotlin.math.max

/**
 * Kết thúc lượt load. Chỉ áp dụng nếu [gen] vẫn khớp loadGeneration; callback của
 * thế hệ cũ bị bỏ qua.
 */
internal class FinishLoad(
    private val gen: Int,
    private val st: IdState,
    private val done: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (gen != loadGeneration.get()) return  // đợt cũ: bỏ qua
        st.inFlight = false
        // Clamped at zero, so an unmatched finish cannot push the count below 0.
        inFlightCount = max(0, inFlightCount - 1)
        if (success) {
            // Any success resets the streak. A failure adds one and clears chaseNetwork.
            st.failStreak = 0
        } else {
            st.failStreak++
            st.chaseNetwork = ""
        }
        done(success)
    }
}
