package com.dalvaria.nativeadmanager

import android.os.SystemClock
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Mã báo đòn xin, 6 phần phân cách `|`: id | nguồn | ok | mã lỗi | thời gian (ms) | message.
 */
internal object RequestReport {

    fun loaded(adUnitId: String, ad: NativeAd, startedAt: Long): String {
        return build(adUnitId, sourceOf(ad), true, "", startedAt, "")
    }

    fun failed(adUnitId: String, error: LoadAdError, startedAt: Long): String {
        // A failure always has an empty source and puts the SDK error code in the code field.
        return build(adUnitId, "", false, error.code.toString(), startedAt, error.message)
    }

    private fun build(adUnitId: String, network: String, ok: Boolean, code: String, startedAt: Long, message: String): String {
        // The duration is elapsedRealtime minus startedAt, so startedAt must come from
        // SystemClock.elapsedRealtime().
        return "$adUnitId|$network|${if (ok) 1 else 0}|$code|${SystemClock.elapsedRealtime() - startedAt}|$message"
    }

    /** Tên nguồn đã tải ad; rỗng nếu không đọc được. */
    private fun sourceOf(ad: NativeAd): String {
        return try {
            // A missing source name or any throw yields an empty source field instead of failing
            // the report.
            ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""
        } catch (t: Throwable) {
            ""
        }
    }
}
