/*
 * Gives Unity one static entry point for native, FA, immersive, small FA, banner and interstitial
 * ads, and passes each call to the matching manager or display object. Loading, retry, counts and
 * readiness go to the manager objects, and show, hide and move go to the display objects. Every
 * method forwards its arguments unchanged and returns the callee's result. The bridge keeps no
 * state apart from its log tag. The only method that does more than one thing is destroy, which
 * tears down several managers in a fixed order.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.util.Log
import com.unity3d.player.UnityPlayer
import java.io.IOException

object NativeAdBridge {

    private const val TAG = "NativeAdBridge"

    // Unity's current activity, or null if it cannot be read.
    private fun currentActivity(): Activity? =
        try { UnityPlayer.currentActivity } catch (e: Exception) { if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}"); null }

    /**
     * Only forwards to AdmobSdkState; what ready means and what depends on it is decided there.
     */
    @JvmStatic
    fun markSdkReady() {
        AdmobSdkState.markReady()
    }

    // ========== NATIVE ==========

    @JvmStatic
    fun setNativeActiveIds(ids: String) {
        NativeAdManager.setActiveIds(ids)
    }

    /**
     * Forwards the three ids, the maximum age in milliseconds and the game object name in the same
     * order, without checking them.
     */
    @JvmStatic
    fun loadNativeTriple(idHi: String, idMe: String, idAll: String, maxAgeMillis: Int, gameObjectName: String) {
        NativeAdManager.loadTriple(idHi, idMe, idAll, maxAgeMillis, gameObjectName)
    }

    @JvmStatic
    fun loadNativeManual(ids: String, maxAgeMillis: Int, gameObjectName: String) {
        NativeAdManager.loadManual(ids, maxAgeMillis, gameObjectName)
    }

    /**
     * The native queries and retry each call the NativeAdManager member of the same meaning, so
     * their results reflect that manager's state at the moment of the call.
     */
    @JvmStatic fun startNativeRetry()  { NativeAdManager.startRetry() }
    @JvmStatic fun isNativeLoading()   = NativeAdManager.isLoading()
    @JvmStatic fun isNativeReady()     = NativeAdManager.isAdReady()
    @JvmStatic fun getNativeCount()    = NativeAdManager.getCount()

    /**
     * The layout arrives as a JSON string and is passed on unparsed; the Boolean is whatever
     * NativeAdDisplay.show returns.
     */
    @JvmStatic fun showNative(layoutJson: String): Boolean = NativeAdDisplay.show(layoutJson)
    @JvmStatic fun hideNative() = NativeAdDisplay.hide()
    @JvmStatic fun moveNative(x: Int, y: Int, w: Int, h: Int) = NativeAdDisplay.move(x, y, w, h)

    /**
     * Both destroyNative and clearNative delegate to NativeAdManager; how they differ is defined
     * by that manager.
     */
    @JvmStatic fun destroyNative() = NativeAdManager.destroy()
    @JvmStatic fun clearNative()   = NativeAdManager.clear()

    // ========== FA ==========

    @JvmStatic
    fun setFAManualIds(ids: String) {
        NativeFAManager.setManualIds(ids)
    }

    @JvmStatic
    fun setFAActiveIds(ids: String) {
        NativeFAManager.setActiveIds(ids)
    }

    @JvmStatic
    fun loadFATriple(idHi: String, idMe: String, idAll: String, gameObjectName: String) {
        NativeFAManager.loadFATriple(idHi, idMe, idAll, gameObjectName)
    }

    @JvmStatic
    fun setFAConfig(targetNetworks: String, maxAdsPerId: Int, preloadDelaySeconds: Int) {
        NativeFAManager.setConfig(targetNetworks, maxAdsPerId, preloadDelaySeconds)
    }

    @JvmStatic
    fun setFAStripConfig(minAds: Int, autoNextSeconds: Int) = NativeFAManager.setStripConfig(minAds, autoNextSeconds)

    @JvmStatic
    fun setFATargetCaps(caps: String) = NativeFAManager.setTargetCaps(caps)

    @JvmStatic
    fun startFARetry() {
        NativeFAManager.startFARetry()
    }

    @JvmStatic
    fun getFALayoutFor(rounds: Int) = NativeFAManager.bestLayoutFor(rounds)

    /**
     * These unprefixed queries read NativeFAManager, not the native manager, even though the
     * native section has its own isNativeLoading and isNativeReady.
     */
    @JvmStatic
    fun isLoading() = NativeFAManager.isLoading()

    @JvmStatic
    fun isAdReady() = NativeFAManager.isAdReady()

    @JvmStatic
    fun isFAReadyFor(layout: Int, rounds: Int) = NativeFAManager.isReadyFor(layout, rounds)

    @JvmStatic
    fun isFATopNetwork(network: String) = NativeFAManager.isTopNetwork(network)

    @JvmStatic
    fun getFACount() = NativeFAManager.getLoadedCount()

    @JvmStatic
    fun getFANetworkCount(network: String) = NativeFAManager.getNetworkCount(network)

    @JvmStatic
    fun getFACommonCount() = NativeFAManager.getCommonCount()

    @JvmStatic
    fun getFATargetCount() = NativeFAManager.getTargetCount()

    /**
     * Tears down the FA manager, then disarms the small FA display, then destroys the native,
     * immersive and banner managers, in that order. It logs only when WLog.enabled is set.
     */
    @JvmStatic fun destroy() {
        NativeFAManager.destroy()
        NativeFASmallDisplay.disarm()
        NativeAdManager.destroy()
        ImmersiveAdManager.destroy()
        NativeBNManager.destroy()
        if (WLog.enabled) Log.d(TAG, "NativeAdBridge destroyed")
    }

    @JvmStatic fun resetReloadFails() = ReloadFailLimit.reset()
    /**
     * Sets the shared flag that gates log calls such as the one in destroy.
     */
    @JvmStatic fun setDebugLogging(enabled: Boolean) { WLog.enabled = enabled }
    /**
     * The rest period is taken in seconds as a Float and forwarded as is; conversion, if any,
     * happens in ReloadFailLimit.
     */
    @JvmStatic fun setReloadFailLimit(maxFail: Int, restSeconds: Float) { ReloadFailLimit.configure(maxFail, restSeconds) }

    // ========== IMMERSIVE ==========

    @JvmStatic
    fun setImmersiveActiveIds(ids: String) = ImmersiveAdManager.setActiveIds(ids)

    @JvmStatic
    fun loadImmersiveTriple(idHi: String, idMe: String, idAll: String, maxAgeMillis: Int, gameObjectName: String) {
        ImmersiveAdManager.loadTriple(idHi, idMe, idAll, maxAgeMillis, gameObjectName)
    }

    @JvmStatic
    fun loadImmersiveManual(ids: String, maxAgeMillis: Int, gameObjectName: String) {
        ImmersiveAdManager.loadManual(ids, maxAgeMillis, gameObjectName)
    }

    @JvmStatic fun startImmersiveRetry() { ImmersiveAdManager.startRetry() }
    @JvmStatic fun isImmersiveLoading()   = ImmersiveAdManager.isLoading()
    @JvmStatic fun isImmersiveReady()     = ImmersiveAdManager.isAdReady()
    @JvmStatic fun getImmersiveCount()    = ImmersiveAdManager.getCount()

    /**
     * Immersive display calls follow the same pattern as the native ones: a JSON layout for show
     * and pixel-style integers for move, all forwarded untouched.
     */
    @JvmStatic fun showImmersive(layoutJson: String): Boolean = ImmersiveAdDisplay.show(layoutJson)
    @JvmStatic fun hideImmersive() = ImmersiveAdDisplay.hide()
    @JvmStatic fun moveImmersive(x: Int, y: Int, w: Int, h: Int) = ImmersiveAdDisplay.move(x, y, w, h)

    @JvmStatic fun destroyImmersive() = ImmersiveAdManager.destroy()
    @JvmStatic fun clearImmersive()   = ImmersiveAdManager.clear()

    // ========== FA SMALL ==========

    @JvmStatic
    fun armFASmall(cooldownSeconds: Int, delayNextSeconds: Int, nativeHeightDp: Int, reserveChain: Int) =
        NativeFASmallDisplay.arm(cooldownSeconds, delayNextSeconds, nativeHeightDp, reserveChain)

    @JvmStatic fun disarmFASmall() = NativeFASmallDisplay.disarm()

    @JvmStatic fun isFASmallArmed() = NativeFASmallDisplay.isArmed()

    @JvmStatic fun armChainCover() = NativeFADisplay.armChainCover()

    @JvmStatic fun disarmChainCover() = NativeFADisplay.disarmChainCover()

    @JvmStatic fun armCoverOnClose() = NativeFADisplay.armCoverOnClose()

    // ========== BANNER ==========

    @JvmStatic fun setBannerActiveIds(ids: String) = NativeBNManager.setActiveIds(ids)

    @JvmStatic fun loadBannerTriple(idHi: String, idMe: String, idAll: String, maxAgeMillis: Int, gameObjectName: String) {
        NativeBNManager.loadTriple(idHi, idMe, idAll, maxAgeMillis, gameObjectName)
    }

    @JvmStatic fun loadBannerManual(ids: String, maxAgeMillis: Int, gameObjectName: String) {
        NativeBNManager.loadManual(ids, maxAgeMillis, gameObjectName)
    }

    @JvmStatic fun startBannerRetry() { NativeBNManager.startRetry() }
    @JvmStatic fun isBannerLoading()   = NativeBNManager.isLoading()
    @JvmStatic fun isBannerReady()     = NativeBNManager.isAdReady()
    @JvmStatic fun getBannerCount()    = NativeBNManager.getCount()

    @JvmStatic @JvmOverloads fun showBanner(bottomMarginPx: Int = 0, heightDp: Int = 0, layout: Int = 1): Boolean = NativeBNDisplay.show(bottomMarginPx, heightDp, layout)
    @JvmStatic fun hideBanner() = NativeBNDisplay.hide()
    @JvmStatic fun getBannerHeightPx() = NativeBNDisplay.bannerHeightPx()

    @JvmStatic fun destroyBanner() = NativeBNManager.destroy()
    @JvmStatic fun clearBanner()   = NativeBNManager.clear()

    // ========== INTERSTITIAL ==========

    @JvmStatic
    fun hideInterstitial() {
        NativeFADisplay.hideInterstitial()
    }

    @JvmStatic
    fun showInterstitial(closeAfterSeconds: Int, nextAdDelaySeconds: Int, roundCount: Int, layout: Int): Boolean =
        NativeFADisplay.showInterstitial(closeAfterSeconds, nextAdDelaySeconds, roundCount, layout)

    @JvmStatic
    @Throws(IOException::class)
    fun showInterstitialPlan(closeAfterSeconds: Int, nextAdDelaySeconds: Int, plan: String): Boolean =
        NativeFADisplay.showInterstitialPlan(closeAfterSeconds, nextAdDelaySeconds, plan)

    @JvmStatic
    fun showInterstitialSequence(autoNextSeconds: Int, maxAds: Int, closeAfterSeconds: Int): Boolean =
        NativeFADisplay.showInterstitialSequence(autoNextSeconds, maxAds, closeAfterSeconds)

    /**
     * Readiness for a plan is asked of NativeFAManager, while showing a plan goes through
     * NativeFADisplay.
     */
    @JvmStatic fun isFAReadyForPlan(plan: String) = NativeFAManager.isReadyForPlan(plan)

    /**
     * The network name is forwarded as given, along with the close timeout, the delay before the
     * next ad and the round count.
     */
    @JvmStatic
    fun showInterstitialTarget(network: String, closeAfterSeconds: Int, nextAdDelaySeconds: Int, roundCount: Int): Boolean =
        NativeFADisplay.showInterstitialTarget(network, closeAfterSeconds, nextAdDelaySeconds, roundCount)
}
