/*
 * Tests the native overlay and the switches around it through NativeAdBridge. The tests cover the
 * order in which triple ids are requested, and showing, moving and hiding the overlay. They cover
 * the SDK-ready gate, the debug log switch, the reload fail limit with its rest and retry, and
 * manual id specs ranked above tiers. They also cover active-id filtering and expiry by age. The
 * asserts read the messages GameFixture records and the overlay found by tag, and each step idles
 * the loopers first so that posted load and UI work has run.
 */
package com.dalvaria.nativeadmanager

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK gate and switches, and the native overlay ad, driven through NativeAdBridge. */
@RunWith(RobolectricTestRunner::class)
class NativeOverlayTest : GameFixture() {

    /**
     * Found by tag in the decor view; null once the overlay has been hidden.
     */
    private fun overlay(): ViewGroup? = decor.findViewWithTag("NativeAdOverlay")

    /**
     * Finds the shown ad's headline by searching the overlay depth first for the first TextView
     * whose text starts with "Ad ", for example "Ad 21". It returns null when there is no overlay
     * or no such text.
     */
    private fun headline(): String? {
        fun find(v: View): String? = when (v) {
            is TextView -> v.text.toString().takeIf { it.startsWith("Ad ") }
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return overlay()?.let { find(it) }
    }

    /**
     * The ad unit id from each OnNativeRequest message, which is the text before the first '|', in
     * send order.
     */
    private fun requested() = sent("OnNativeRequest").map { it.substringBefore('|') }

    /**
     * The media fills the left 40% of a 300x120 container, and the headline and CTA share the
     * right 55%.
     */
    private val layout = """{"container":{"x":10,"y":200,"w":300,"h":120},"elements":[
        {"type":"media","rect":{"x":0,"y":0,"w":0.4,"h":1}},
        {"type":"headline","rect":{"x":0.45,"y":0,"w":0.55,"h":0.3},"style":{"fontSize":20}},
        {"type":"ctaText","rect":{"x":0.45,"y":0.6,"w":0.55,"h":0.3}}]}"""

    @Test fun loadShowMoveHide() {
        // The requests go out in the reverse of argument order: "bad id", then 22, then 21.
        NativeAdBridge.loadNativeTriple("ca-app-pub-1/21", "ca-app-pub-1/22", "bad id", 0, "Game")
        idle(500)
        assertEquals(listOf("bad id", "ca-app-pub-1/22", "ca-app-pub-1/21"), requested())
        assertTrue(sent("OnNativeRequest")[0].startsWith("bad id||0|1|"))
        // Only the two valid ids load; "bad id" fails.
        assertEquals(2, sent("OnNativeLoaded").size)
        // Only one tier-done message is sent, and it lists the three ids in argument order.
        assertEquals(listOf("ca-app-pub-1/21|ca-app-pub-1/22|bad id"), sent("OnNativeTierDone"))
        assertTrue(NativeAdBridge.isNativeReady())

        assertTrue(NativeAdBridge.showNative(layout))
        idle(200)
        assertEquals(listOf("Ad shown"), sent("OnNativeShown"))
        assertEquals(listOf("Ad impression"), sent("OnNativeImpression"))
        assertEquals("Ad 21", headline()) // hi is taken before me and all

        NativeAdBridge.moveNative(30, 60, 300, 120)
        idle(100)
        val params = overlay()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(30, params.leftMargin)
        assertEquals(60, params.topMargin)

        NativeAdBridge.hideNative()
        idle(100)
        assertEquals(listOf("Ad closed"), sent("OnNativeClosed"))
        assertNull(overlay())

        // "{}" has no container, so the show fails at once and the failure names the missing
        // container.
        assertFalse(NativeAdBridge.showNative("{}"))
        idle(100)
        assertEquals(listOf("Missing container"), sent("OnNativeShowFailed"))
    }

    @Test fun sdkGateFailLimitAndDestroy() {
        // GameFixture marked the SDK ready, so the flag is cleared through reflection. The load
        // then fails at once with the message asserted below, still ends its tier, and requests
        // nothing.
        AdmobSdkState::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(AdmobSdkState, false)
        NativeAdBridge.loadNativeTriple("", "", "ca-app-pub-1/40", 0, "Game")
        idle(100)
        assertEquals(listOf("false|SDK chưa init"), sent("OnNativeFailed"))
        assertEquals(1, sent("OnNativeTierDone").size)
        assertTrue(requested().isEmpty())

        NativeAdBridge.markSdkReady()
        NativeAdBridge.setDebugLogging(true)
        assertTrue(WLog.enabled)
        NativeAdBridge.setDebugLogging(false)
        // The limit is 3 fails with a rest of 2f. The next load requests 40 and then "bad", and
        // "bad" fails as an invalid request.
        NativeAdBridge.setReloadFailLimit(3, 2f)
        NativeAdBridge.loadNativeTriple("", "bad", "ca-app-pub-1/40", 0, "Game")
        idle(300)
        // The invalid request (code 1) counts as the whole limit: the id rests and is skipped.
        NativeAdBridge.loadNativeTriple("", "bad", "ca-app-pub-1/40", 0, "Game")
        // The second load asks for neither id: "bad" is resting, and 40 is not requested again.
        idle(300)
        assertEquals(listOf("ca-app-pub-1/40", "bad"), requested())
        // The retry of the failed id waits out what is left of its rest.
        NativeAdBridge.startNativeRetry()
        idle(1000)
        // About 1600 ms of clock time have passed since the fail, so the retry has not gone out
        // yet; within the next 1000 ms it does.
        assertEquals(listOf("ca-app-pub-1/40", "bad"), requested())
        idle(1000)
        assertEquals(listOf("ca-app-pub-1/40", "bad", "bad"), requested())
        // The retried id failed again, so it is resting again.
        assertTrue(ReloadFailLimit.isResting("bad"))
        NativeAdBridge.resetReloadFails()
        idle(50)
        assertFalse(ReloadFailLimit.isResting("bad"))

        // Only the ad for 40 is in the pool; destroy empties it.
        assertEquals(1, NativeAdBridge.getNativeCount())
        NativeAdBridge.destroy()
        idle(100)
        assertEquals(0, NativeAdBridge.getNativeCount())
    }

    @Test fun failLimitCountsByErrorCode() {
        // A limit of 2 fails.
        ReloadFailLimit.configure(2, 1f)
        ReloadFailLimit.onFail("t", "a", 2)
        ReloadFailLimit.onFail("t", "a", 2)
        assertFalse(ReloadFailLimit.isResting("a")) // network errors are not counted
        // The code 3 fail leaves the id below the limit; the next fail, with code 0, brings it to
        // the limit.
        ReloadFailLimit.onFail("t", "a", 3)
        assertFalse(ReloadFailLimit.isResting("a"))
        ReloadFailLimit.onFail("t", "a", 0)
        assertTrue(ReloadFailLimit.isResting("a"))
        // A success clears the rest at once.
        ReloadFailLimit.onSuccess("a")
        assertFalse(ReloadFailLimit.isResting("a"))
    }

    @Test fun manualSpecRanksAboveTiers() {
        // Each entry is "id:weight". ":2" has no id and "12:x" has no numeric weight, so neither
        // is requested. The other two go out in weight order, 3.5 before 1.
        NativeAdBridge.loadNativeManual("ca-app-pub-1/10:1, ca-app-pub-1/11:3.5, :2, ca-app-pub-1/12:x", 0, "Game")
        idle(300)
        assertEquals(listOf("ca-app-pub-1/11", "ca-app-pub-1/10"), requested())
        // 11 is both a manual id and a tier here.
        NativeAdBridge.loadNativeTriple("ca-app-pub-1/20", "ca-app-pub-1/11", "ca-app-pub-1/22", 0, "Game")
        idle(300)
        // The manual id is left out of the triple; the other two load all first, then hi.
        assertEquals(listOf("ca-app-pub-1/11", "ca-app-pub-1/10", "ca-app-pub-1/22", "ca-app-pub-1/20"), requested())
        NativeAdBridge.showNative(layout)
        idle(200)
        // The manual id with the highest weight is the one shown, ahead of every tier id.
        assertEquals("Ad 11", headline())
    }

    @Test fun activeIdsAndExpiry() {
        // Blank entries are ignored, so only 30 and 32 are active and 31 is never requested.
        NativeAdBridge.setNativeActiveIds("ca-app-pub-1/30, ,ca-app-pub-1/32")
        // The last argument here is 1000, the age after which loaded ads are dropped.
        NativeAdBridge.loadNativeTriple("ca-app-pub-1/30", "ca-app-pub-1/31", "ca-app-pub-1/32", 1000, "Game")
        idle(300)
        assertEquals(listOf("ca-app-pub-1/32", "ca-app-pub-1/30"), requested())
        assertEquals(2, NativeAdBridge.getNativeCount())
        idle(1000)
        assertEquals(0, NativeAdBridge.getNativeCount()) // older than maxAgeMillis: destroyed
        // Exactly one tier-done message is sent, even though one tier was skipped.
        assertNotNull(sent("OnNativeTierDone").singleOrNull())
    }
}
