/*
 * Checks the full-screen round shows, the sequence pages, the chain cover and the small panel over
 * another activity, all through NativeAdBridge on GameFixture. load fills the pool and asserts its
 * size. Each test then shows an ad, advances mock time with idle, and inspects both the views
 * under the game's or the foreign activity's decor and the messages sent under each name.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The full-screen shows, the chain cover and the small panel, driven through NativeAdBridge. */
@RunWith(RobolectricTestRunner::class)
class FAShowsTest : GameFixture() {

    /** Fills the pool with one ad per unit (hi, me, all by threes); [facebook] units are served by the target network. */
    private fun load(units: List<Int>, facebook: List<Int> = emptyList()) {
        // Only the listed units get a facebook entry; the others have none and load as common ads.
        System.setProperty("gma.mediation", facebook.joinToString(",") { "ca-app-pub-5/$it=facebook:2000" })
        NativeAdBridge.setFAConfig("facebook", 1, 0)
        // Units are requested in groups of three, with blanks padding the last group. For example,
        // [1, 2, 3, 4] gives (1, 2, 3) and (4, "", "").
        units.map { "ca-app-pub-5/$it" }.chunked(3).forEach {
            NativeAdBridge.loadFATriple(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }, "FA")
        }
        idle(1500)
        // Each unit must have produced exactly one ad before the test continues.
        assertEquals(units.size, NativeAdBridge.getFACount())
    }

    private fun view(id: Int): View = decor.findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    private fun cover(): View? = decor.findViewWithTag("NativeAdChainCover")

    /** Another SDK's full-screen activity comes in front of the game. */
    private fun foreign(): ActivityController<Activity> {
        game.pause()
        return Robolectric.buildActivity(Activity::class.java).setup().also { game.stop() }
    }

    /**
     * The panel is looked for under the foreign activity's decor, not the game's.
     */
    private fun panel(f: ActivityController<Activity>): View? =
        f.get().window.decorView.findViewWithTag<View>("NativeFASmallOverlay")?.findViewById(R.id.ad_small_view)

    @Test
    fun roundShowOpensAdvancesClosesAndRefillsThePool() {
        load(listOf(1, 2, 3))
        // Two rounds: the label reads "Ad 1 of 2", then "Ad 2 of 2" one second later, with the
        // close button hidden in both until a little over two seconds have passed.
        assertTrue(NativeAdBridge.showInterstitial(1, 0, 2, 1))
        idle(300)
        assertEquals(listOf("Interstitial opened"), sent("OnAdFullScreenContentOpened"))
        assertEquals("Ad 1 of 2", text(R.id.ad_label))
        assertEquals("Ad 1", text(R.id.ad_headline))
        assertEquals(View.GONE, view(R.id.ad_close_btn).visibility)
        idle(1000)
        assertEquals("Ad 2 of 2", text(R.id.ad_label))
        assertEquals(View.GONE, view(R.id.ad_close_btn).visibility)
        idle(1100)
        assertTrue(view(R.id.ad_close_btn).performClick())
        // Closing takes the two shown ads out of the pool, leaving one.
        assertEquals(1, NativeAdBridge.getFACount())
        assertNull(decor.findViewWithTag("NativeAdInterstitial"))
        assertEquals(listOf("Interstitial closed"), sent("OnAdClosed"))
        assertEquals(listOf("Interstitial closed"), sent("OnAdFullScreenContentClosed"))
        // The seventh field of each paid message is the unit id of a shown ad, in show order.
        assertEquals(listOf("ca-app-pub-5/1", "ca-app-pub-5/2"), sent("OnAdPaid").map { it.split("|")[6] })
        idle(3000)
        // Three seconds later the pool has been refilled to three.
        assertEquals(3, NativeAdBridge.getFACount())
    }

    @Test
    fun chainCoverStaysUntilTwoSecondsAfterResumeAndCoverOnCloseUntilResume() {
        NativeAdBridge.armChainCover()
        idle(50)
        assertNotNull(cover())
        game.pause().stop().restart().resume()
        // After resume the cover is still there at 1.5 s and gone by 2.1 s.
        idle(1500)
        assertNotNull(cover())
        idle(600)
        assertNull(cover())

        load(listOf(1))
        NativeAdBridge.showInterstitial(1, 0, 1, 1)
        idle(100)
        // With cover-on-close armed, hiding the show leaves the cover up until the game resumes.
        NativeAdBridge.armCoverOnClose()
        NativeAdBridge.hideInterstitial()
        idle(50)
        assertNotNull(cover())
        game.pause().resume()
        idle(50)
        assertNull(cover())
    }

    @Test
    fun roundRulesPoolLimitsArrowAndTarget() {
        // An empty pool refuses any show.
        assertFalse(NativeAdBridge.showInterstitial(1, 0, 1, 1))
        load(listOf(1, 2, 3), facebook = listOf(1, 2))
        // duo rounds take common ads only
        assertFalse(NativeAdBridge.showInterstitial(1, 0, 1, 2))
        // too many rounds asked: every round the pool allows; a negative delay leaves it to the arrow
        assertTrue(NativeAdBridge.showInterstitial(1, -1, 9, 1))
        idle(2000)
        // Nine rounds are asked for, but the pool of three allows only three.
        assertEquals("Ad 1 of 3", text(R.id.ad_label))
        assertEquals(View.VISIBLE, view(R.id.ad_corner_btn).visibility)
        assertTrue(view(R.id.ad_corner_btn).performClick())
        idle(100)
        assertEquals("Ad 2 of 3", text(R.id.ad_label))
        NativeAdBridge.hideInterstitial()
        idle(3000)
        // a target show: only that network's ads, one a round
        assertFalse(NativeAdBridge.showInterstitialTarget("applovin", 1, 0, 1))
        assertTrue(NativeAdBridge.showInterstitialTarget("meta", 1, 0, 0))
        idle(100)
        assertEquals(listOf("Ad 1 of 2", "Ad 1"), listOf(text(R.id.ad_label), text(R.id.ad_headline)))
    }

    @Test
    fun aHideAndANewShowFromTheEnginesThreadShowTheNewRound() {
        load(listOf(1, 2))
        NativeAdBridge.showInterstitial(1, 0, 1, 1)
        idle(100)
        // from the engine's own thread both wait for the UI thread, the hide first
        Thread { NativeAdBridge.hideInterstitial(); NativeAdBridge.showInterstitial(1, 0, 1, 1) }.apply { start(); join() }
        idle(1200)
        assertEquals(listOf("Interstitial closed"), sent("OnAdClosed"))
        // The new round shows the second ad, and its close button is visible after 1.2 s.
        assertEquals("Ad 2", text(R.id.ad_headline))
        assertEquals(View.VISIBLE, view(R.id.ad_close_btn).visibility)
    }

    @Test
    fun aStoreTripMovesTheShowOnOrOffersClose() {
        load(listOf(1, 2))
        NativeAdBridge.showInterstitial(10, 0, 2, 1)
        idle(100)
        // A headline click sends the user out. Coming back moves the show to the next round, and
        // after a trip from the last round close is offered instead.
        view(R.id.ad_headline).performClick()
        game.pause().resume()
        idle(100)
        assertEquals("Ad 2 of 2", text(R.id.ad_label))
        view(R.id.ad_headline).performClick()
        game.pause().resume()
        assertEquals(View.VISIBLE, view(R.id.ad_close_btn).visibility)
    }

    @Test
    fun planRulesRefuseBadPlansAndKeepCommonAdsForDuoSlots() {
        load(listOf(1, 2, 3), facebook = listOf(3))
        // The plans fail on an out-of-range entry (3), a non-number, a zero and a plan with no
        // numbers.
        listOf("1,3", "1,x", "0", " , ").forEach { assertFalse(it, NativeAdBridge.isFAReadyForPlan(it)) }
        // Spaces are trimmed and empty entries skipped, so this reads as the plan 1,2.
        assertTrue(NativeAdBridge.isFAReadyForPlan(" 1, ,2 "))
        // Two duo rounds need four common ads, but only units 1 and 2 are common.
        assertFalse(NativeAdBridge.showInterstitialPlan(1, 0, "2,2"))
        // the single round takes the target ad, so both common ads are left for the duo round
        assertTrue(NativeAdBridge.showInterstitialPlan(1, 0, "1,2"))
        idle(100)
        assertEquals("Ad 3", text(R.id.ad_headline))
        idle(1100)
        val duo = listOf(R.id.ad_view_1, R.id.ad_view_2).map { view(it).findViewById<TextView>(R.id.ad_headline).text.toString() }
        assertEquals(listOf("Ad 1", "Ad 2"), duo)
    }

    @Test
    fun sequenceRulesPagesOfCommonAdsAutoNextCloseAndDone() {
        // Unit 1 is the only facebook target, leaving units 2, 3 and 4 as common ads.
        load(listOf(1, 2, 3, 4), facebook = listOf(1))
        // the ads asked for are a floor: 3 common ads are too few for 4
        assertFalse(NativeAdBridge.showInterstitialSequence(2, 4, 5))
        val start = SystemClock.elapsedRealtime()
        assertTrue(NativeAdBridge.showInterstitialSequence(2, 2, 5))
        idle(100)
        val dots = view(R.id.ad_seq_dots) as LinearLayout
        // The active dot is the widest one.
        fun active() = (0 until dots.childCount).maxBy { dots.getChildAt(it).layoutParams.width }
        assertEquals(listOf(3, 0, View.GONE), listOf(dots.childCount, active(), view(R.id.ad_close_btn).visibility))
        idle(2400)
        assertEquals(1, active())
        idle(6000)
        // The pages advance on their own, and close appears on the last page.
        assertEquals(listOf(2, View.VISIBLE), listOf(active(), view(R.id.ad_close_btn).visibility))
        assertTrue(view(R.id.ad_close_btn).performClick())
        idle(50)
        // Three of three pages seen, whole seconds since the show started, and a user close.
        assertEquals(listOf("3|3|${(SystemClock.elapsedRealtime() - start) / 1000}|user"), sent("OnSequenceDone"))
        assertEquals(listOf("Interstitial closed"), sent("OnAdClosed"))
    }

    @Test
    fun smallPanelShowsOverAForeignActivityCyclesAndEndsWhenTheGameResumes() {
        load(listOf(1, 2, 3))
        NativeAdBridge.armFASmall(1, 2, 0, 0)
        idle(50)
        assertTrue(NativeAdBridge.isFASmallArmed())
        val f = foreign()
        idle(600)
        val shown = panel(f)!!
        // The panel sits unshifted, with its bottom 8 px above the foreign activity's bottom edge.
        assertEquals(listOf(0f, f.get().window.decorView.height - 8), listOf(shown.translationY, shown.bottom))
        assertEquals("Ad 1", shown.findViewById<TextView>(R.id.ad_headline).text)
        assertEquals(listOf("FA small shown"), sent("OnFASmallShown"))
        assertEquals(listOf("Ad impression"), sent("OnFASmallImpression"))
        // Panel impressions are reported only under the small-panel name.
        assertEquals(listOf<String>(), sent("OnAdImpressionRecorded"))
        assertEquals(listOf("1000|USD|3|admob|hi|false|ca-app-pub-5/1"), sent("OnFASmallPaid").map { it.substringBefore("|AdMob") })
        idle(1200)
        // The panel hides after 1.2 s and is shown again 1.5 s later, which counts as a second
        // show.
        assertNull(panel(f))
        idle(1500)
        assertNotNull(panel(f))
        assertEquals(2, sent("OnFASmallShown").size)
        f.pause()
        // Resuming the game disarms the panel and removes it from the foreign activity.
        game.restart().resume()
        idle(50)
        assertFalse(NativeAdBridge.isFASmallArmed())
        assertNull(panel(f))
    }

    @Test
    fun smallPanelReserveKeepsTheBestCommonAdsAndItEndsWhenNoneIsLeft() {
        load(listOf(1, 2, 3))
        NativeAdBridge.armFASmall(1, 0, 0, 3)
        idle(50)
        // Reserving all three common ads leaves none to show, so arming is refused.
        assertFalse(NativeAdBridge.isFASmallArmed())
        NativeAdBridge.armFASmall(1, 0, 0, 2)
        idle(50)
        val f = foreign()
        idle(600)
        // Ads 1 and 2 are kept back, so the panel shows ad 3.
        assertEquals("Ad 3", panel(f)!!.findViewById<TextView>(R.id.ad_headline).text)
        // the refill of ad 3 comes from the target network: no common ad is left past the two kept
        System.setProperty("gma.mediation", "ca-app-pub-5/3=facebook:2000")
        idle(2000)
        assertFalse(NativeAdBridge.isFASmallArmed())
        // The refilled unit 3 counts as a target, so three ads remain, two of them common, and the
        // panel disarms.
        assertEquals(listOf(3, 2), listOf(NativeAdBridge.getFACount(), NativeAdBridge.getFACommonCount()))
    }
}
