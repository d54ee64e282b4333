package com.dalvaria.nativeadmanager

import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.enqueue
import com.dalvaria.nativeadmanager.NativeFAManager.loadGeneration

/**
 * Timer của id [st]: nếu thế hệ và timer vẫn còn hiệu lực thì gỡ timer rồi enqueue.
 */
internal class ScheduleRunnable(private val gen: Int, private val st: IdState) : Runnable {
    override fun run() {
        // Identity check: if st's timer was replaced or cleared, or the generation moved on, this
        // run does nothing.
        if (gen != loadGeneration.get() || st.timer !== this) return
        st.timer = null
        enqueue(st)
    }
}
