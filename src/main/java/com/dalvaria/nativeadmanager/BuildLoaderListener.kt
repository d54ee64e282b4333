/*
 * Handles load-failure, click and impression callbacks for one native ad request of id st. A
 * failure is dropped when gen no longer matches loadGeneration. Otherwise it is reported to Unity,
 * counted by ReloadFailLimit and closed through finish(false). Clicks and impressions on an ad
 * shown in the small tray or strip go to NativeFASmallManager instead of the Unity messages.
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

internal class BuildLoaderListener(
    private val gen: Int,
    private val st: IdState,
    private val startedAt: Long,
    private val finish: (Boolean) -> Unit,
    private val loaded: Ref.ObjectRef<NativeAd>
) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        // A newer load generation has begun, so this request neither reports nor calls finish.
        if (gen != loadGeneration.get()) return             // stale
        sendToUnity("OnFARequest", RequestReport.failed(st.id, error, startedAt))
        if (WLog.enabled) Log.e("NativeFAManager", "Load lỗi [${st.tier}] ${st.id} [${error.code}]: ${error.message}")
        ReloadFailLimit.onFail("NativeFAManager", st.id, error.code)
        // Runs only after the Unity report and the fail count, so finish always comes last.
        finish(false)
    }

    override fun onAdClicked() {
        // Short-circuit: NativeFAStripDisplay.onAdClicked runs only when NativeFASmallDisplay is
        // not showing an ad.
        if (NativeFASmallDisplay.isShowingAd() || NativeFAStripDisplay.onAdClicked(loaded.element)) {
            NativeFASmallManager.notifyClicked()          // ad đang đứng ở khay nhỏ/dải → routing riêng
            return
        }
        adClickHook?.invoke()
        sendToUnity("OnAdClicked", "Ad clicked")
    }

    override fun onAdImpression() {
        // manual ad: không báo OnFAIdImpression.
        if (activeIds.isNotEmpty() && !st.manual) sendToUnity("OnFAIdImpression", st.id)
        // Ad đang ở khay nhỏ/dải → routing riêng.
        if (NativeFASmallDisplay.isShowingAd() || NativeFAStripDisplay.isStripAd(loaded.element)) {
            NativeFASmallManager.notifyImpression()
        } else {
            sendToUnity("OnAdImpressionRecorded", "Ad impression")   // forward quay lại Unity
        }
    }
}
