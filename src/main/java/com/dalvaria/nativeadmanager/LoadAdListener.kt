/*
 * A Google Mobile Ads listener for a single native ad load, tied to one load generation, one id
 * state and the ad held in loaded. Each click and impression is handled by either the small or
 * strip display path, counted through NativeFASmallManager, or by the general path, reported to
 * Unity. A load failure is handled only while gen still matches loadGeneration. It then reports
 * the request to Unity, logs it, records it with ReloadFailLimit and ends the load with
 * finish(false).
 */
package com.dalvaria.nativeadmanager

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.dalvaria.nativeadmanager.NativeFAManager.IdState
import com.dalvaria.nativeadmanager.NativeFAManager.activeIds
import com.dalvaria.nativeadmanager.NativeFAManager.adClickHook
import com.dalvaria.nativeadmanager.NativeFAManager.loadGeneration
import com.dalvaria.nativeadmanager.NativeFAManager.sendToUnity
import kotlin.jvm.internal.Ref

private class LoadAdListener(
    private val gen: Int,
    private val st: IdState,
    private val startedAt: Long,
    private val finish: (Boolean) -> Unit,
    private val loaded: Ref.ObjectRef<NativeAd>
) : AdListener() {
    override fun onAdClicked() {
        // Because of the short-circuit, the strip handler runs only when the small display is not
        // showing.
        if (NativeFASmallDisplay.isShowingAd() || NativeFAStripDisplay.onAdClicked(loaded.element)) {
            NativeFASmallManager.notifyClicked(); return
        }
        adClickHook?.invoke()
        sendToUnity("OnAdClicked", "Ad clicked")
    }

    override fun onAdImpression() {
        // The per-id impression is sent only when an active-id set exists and the state is not
        // manual, whichever display path follows.
        if (activeIds.isNotEmpty() && !st.manual) sendToUnity("OnFAIdImpression", st.id)
        if (NativeFASmallDisplay.isShowingAd() || NativeFAStripDisplay.isStripAd(loaded.element)) {
            NativeFASmallManager.notifyImpression()
        } else {
            sendToUnity("OnAdImpressionRecorded", "Ad impression")
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // A failure from an older generation is dropped with no report, no fail-limit record and
        // no finish call.
        if (gen != loadGeneration.get()) return
        sendToUnity("OnFARequest", RequestReport.failed(st.id, error, startedAt))
        if (WLog.enabled) Log.e("NativeFAManager", "Load lỗi [${st.tier}] ${st.id} [${error.code}]: ${error.message}")
        ReloadFailLimit.onFail("NativeFAManager", st.id, error.code)
        finish(false)
    }
}
