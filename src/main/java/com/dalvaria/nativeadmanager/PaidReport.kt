package com.dalvaria.nativeadmanager

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Gộp nguồn quảng cáo cho báo paid-event, các trường nối bằng `|`; `|` trong trường được thay bằng `/`.
 * Mọi đọc metadata đều an toàn trước lệch phiên bản Ads SDK.
 */
internal object PaidReport {
    /**
     * @param adUnitId id quảng cáo.
     * @param ad ad vừa tải.
     * @return chuỗi nguồn ad đã gộp.
     */
    fun source(adUnitId: String, ad: NativeAd): String {
        // Any throw while reading metadata reduces the report to the ad unit id alone.
        val parts = try {
            val response = ad.responseInfo
            val adapter = response?.loadedAdapterResponseInfo
            val extras = response?.responseExtras
            listOf(
                adUnitId,
                adapter?.adSourceName,
                adapter?.adSourceId,
                adapter?.adSourceInstanceName,
                adapter?.adSourceInstanceId,
                extras?.getString("mediation_group_name"),
                extras?.getString("mediation_ab_test_name"),
                extras?.getString("mediation_ab_test_variant")
            )
        } catch (t: Throwable) {
            listOf(adUnitId)
        }
        // Null fields become empty, so a full report always has 8 fields. For example, "a|b"
        // becomes "a/b", which keeps field positions stable.
        return parts.joinToString("|") { it.orEmpty().replace('|', '/') }
    }
}
