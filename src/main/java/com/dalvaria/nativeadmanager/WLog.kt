package com.dalvaria.nativeadmanager

import android.util.Log

/**
 * Library logging kill-switch. Default OFF, so no library log lines are emitted
 * unless [enabled] is turned on.
 *
 * Lambda overloads avoid message evaluation when disabled.
 */
object WLog {
    /**
     * Volatile so that toggling this on one thread is seen by log calls made on other threads.
     */
    @JvmStatic
    @Volatile var enabled: Boolean = false

    inline fun d(tag: String, msg: () -> String) {
        if (enabled) Log.d(tag, msg())
    }
    inline fun w(tag: String, msg: () -> String) {
        if (enabled) Log.w(tag, msg())
    }
    inline fun e(tag: String, tr: Throwable? = null, msg: () -> String) {
        if (!enabled) return
        val s = msg()
        if (tr != null) Log.e(tag, s, tr) else Log.e(tag, s)
    }
}
