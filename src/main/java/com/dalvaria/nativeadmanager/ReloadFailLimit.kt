package com.dalvaria.nativeadmanager

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

/**
 * Nghỉ xin một thời gian sau vài đòn xin fail liên tiếp. Bộ đếm theo từng id.
 *
 * Tính fail:
 *  - mã 2 ([LoadAdError.ERROR_CODE_NETWORK_ERROR]) -> **KHÔNG** tính.
 *  - mã 1 -> đếm = maxFail một phát: nghỉ ngay.
 *  - mã khác -> tính +1 mỗi lần.
 */
internal object ReloadFailLimit {

    private const val TAG = "ReloadFailLimit"
    private class State {
        var streak = 0
        var restUntil = 0L // elapsedRealtime mốc hết nghỉ (0 = không nghỉ)
    }

    /** id xin -> trạng thái fail của id đó. Chỉ giữ id ĐANG bị fail. */
    private val states = HashMap<String, State>()
    @Volatile private var maxFail = 0  // 0 = tính năng tắt
    @Volatile private var restMs = 0L
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Đặt tham số. [maxFail] <= 0 tắt tính năng. [restSeconds] giây nghỉ (<= 0 = không nghỉ).
     */
    fun configure(maxFail: Int, restSeconds: Float) {
        this.maxFail = maxFail.coerceAtLeast(0)
        // For example, 1.5 seconds becomes 1500 ms, and negative values become 0.
        restMs = (restSeconds.coerceAtLeast(0f) * 1000f).toLong()
        if (WLog.enabled) Log.d(TAG, "configure: maxFail=${this.maxFail}, nghỉ ${restMs}ms")
    }

    /** Xoá sạch trạng thái fail. */
    fun reset() {
        // The clear is posted, so a caller on the main thread still sees the old state until this
        // runs.
        mainHandler.post { // gọi từ luồng nào cũng xoá trên main
            if (states.isNotEmpty() && WLog.enabled) Log.d(TAG, "reset: xoá trạng thái lỗi của ${states.size} id")
            states.clear()
        }
    }

    /** [id] có đang trong giờ nghỉ không. Gọi [restLeftMs] để biết còn bao lâu. */
    fun isResting(id: String): Boolean = restLeftMs(id) > 0

    /** ms còn nghỉ của [id]; 0 = được xin. */
    fun restLeftMs(id: String): Long {
        // While the feature is off, leftover state never causes a rest.
        if (maxFail <= 0) return 0
        val st = states[id] ?: return 0
        return (st.restUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0)
    }

    /** Gọi khi id xin VỀ được ad -> xoá fail, id ấy hết nghỉ ngay. */
    fun onSuccess(id: String) {
        states.remove(id)
    }

    /** Gọi khi id xin fail. */
    fun onFail(tag: String, id: String, code: Int) {
        // An empty id is never counted.
        if (maxFail <= 0 || id.isEmpty()) return // tính năng tắt hoặc không có id
        if (code == 2) { // LoadAdError.ERROR_CODE_NETWORK_ERROR
            if (WLog.enabled) Log.d(tag, "$id lỗi mạng -> không tính vào trần lỗi liên tục")
            return
        }
        val st = states.getOrPut(id) { State() }
        // mã 1 -> tính đủ maxFail (nghỉ ngay); mã khác -> +1
        st.streak = if (code == 1) maxOf(st.streak + 1, maxFail) else st.streak + 1
        if (st.streak < maxFail) return

        // The streak is not reset here. Until onSuccess removes the id, each further counted
        // failure starts a new rest at once.
        st.restUntil = SystemClock.elapsedRealtime() + restMs
        if (WLog.enabled) Log.w(tag, "$id lỗi ${st.streak} lần liên tiếp (mã $code) -> nghỉ ${restMs / 1000}s")
    }
}
