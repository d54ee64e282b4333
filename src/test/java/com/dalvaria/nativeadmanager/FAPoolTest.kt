/*
 * Exercises the FA pool through NativeAdBridge's static calls on GameFixture, advancing mock time
 * with idle and reading back the messages sent under each name. setUp first maps the four ids to
 * networks through the gma.mediation system property. Each test then sets the config with
 * setFAConfig, loads ids as triples or manual lists, and checks both the sent messages and the
 * bridge's query methods.
 */
package com.dalvaria.nativeadmanager

import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The FA pool, driven through NativeAdBridge as the engine drives it. */
@RunWith(RobolectricTestRunner::class)
class FAPoolTest : GameFixture() {

    /**
     * Four ad unit ids, two for each network in the mapping set up below.
     */
    companion object {
        private const val FB = "ca-app-pub-1/1"
        private const val AL = "ca-app-pub-1/2"
        private const val FB2 = "ca-app-pub-1/3"
        private const val AL2 = "ca-app-pub-1/4"
    }

    @Before
    fun setUp() {
        // Comma-separated entries of the form id=network:number. FB and FB2 map to facebook, AL
        // and AL2 to applovin.
        System.setProperty("gma.mediation", "$FB=facebook:2500,$AL=applovin:900,$FB2=facebook:100,$AL2=applovin:100")
    }

    @Test
    fun loadsTargetAndCommonAdsAndAnswersTheQueries() {
        // The config names meta while the ad comes from facebook, yet the facebook ad still counts
        // as a target, so the two names are treated as one network.
        NativeAdBridge.setFAConfig("meta", 2, 1)
        // The empty third id is skipped: only two requests and two loaded ads follow.
        NativeAdBridge.loadFATriple(FB, AL, "", "Game")
        idle(1_000)
        assertEquals(listOf("true|1|applovin|me|false", "true|2|facebook|hi|true"), sent("OnAdLoaded"))
        assertEquals(listOf("$FB|$AL|"), sent("OnFATierDone"))
        assertEquals(listOf("$AL|Applovin|1", "$FB|Facebook|1"), sent("OnFARequest").map { it.split("|").take(3).joinToString("|") })
        // Two ads in all: one target (the facebook ad) and one common (the applovin ad).
        assertEquals(listOf(2, 1, 1, 1), listOf(NativeAdBridge.getFACount(), NativeAdBridge.getFATargetCount(),
            NativeAdBridge.getFACommonCount(), NativeAdBridge.getFANetworkCount("facebook")))
        assertEquals(listOf(true, true, false, true, false), listOf(NativeAdBridge.isAdReady(), NativeAdBridge.isFATopNetwork("facebook"),
            NativeAdBridge.isLoading(), NativeAdBridge.isFAReadyFor(1, 2), NativeAdBridge.isFAReadyFor(2, 1)))
        assertEquals(1, NativeAdBridge.getFALayoutFor(1))
    }

    @Test
    fun preloadFillsEachIdAfterARetryAndCapsKeepATargetIdLoading() {
        NativeAdBridge.setFAConfig("facebook", 3, 1)
        NativeAdBridge.loadFATriple(FB, "", AL, "Game")
        idle(4_000)
        // Preload is off until the first retry: one ad per id.
        assertEquals(2, NativeAdBridge.getFACount())
        NativeAdBridge.startFARetry()
        idle(8_000)
        // After the retry, each id holds three ads.
        assertEquals(listOf(3, 3), listOf(NativeAdBridge.getFANetworkCount("facebook"), NativeAdBridge.getFANetworkCount("applovin")))
        NativeAdBridge.setFATargetCaps("meta:5")
        idle(8_000)
        // Raising the meta cap to 5 keeps the facebook id loading up to five ads, while applovin
        // stays at three.
        assertEquals(listOf(5, 3), listOf(NativeAdBridge.getFANetworkCount("facebook"), NativeAdBridge.getFANetworkCount("applovin")))
        assertEquals(emptyList<String>(), sent("OnAdFailed"))
    }

    @Test
    fun manualIdsLoadByLevelAndRankAboveTiersAndTargets() {
        NativeAdBridge.setFAConfig("facebook", 1, 0)
        // Manual entries are id:level pairs separated by commas; the space after the comma is
        // accepted.
        NativeAdBridge.setFAManualIds("$FB2:1, $AL2:5")
        // Gives the manual ids time to load before the triple is requested.
        idle(2_500)
        NativeAdBridge.loadFATriple(FB, "", "", "Game")
        idle(1_000)
        assertEquals(listOf("true|1|applovin|manual|false", "true|2|facebook|manual|true", "true|3|facebook|hi|true"), sent("OnAdLoaded"))
        // Level 5 (a common ad) ranks above level 1 and the hi ad, though those are targets.
        assertEquals(false, NativeAdBridge.isFATopNetwork("facebook"))
        // after a destroy the manual list stays: a triple that loads one of its ids loads it as manual
        NativeAdBridge.destroy()
        idle(100)
        // Clearing the recorded messages makes the next check count only what the second triple
        // produces.
        UnityPlayer.messages.clear()
        NativeAdBridge.loadFATriple(AL2, "", "", "Game")
        idle(1_000)
        assertEquals(listOf("true|1|applovin|manual|false"), sent("OnAdLoaded"))
    }

    @Test
    fun aFailedIdIsReportedRestsAfterTheFailLimitAndARetryOnNothingFails() {
        NativeAdBridge.setReloadFailLimit(2, 4f)
        NativeAdBridge.setFAConfig("", 1, 1)
        NativeAdBridge.loadFATriple("", "", "bad-id", "Game")
        idle(500)
        // One failed request for the id is reported, with the id first and an empty second field.
        assertEquals(true, sent("OnFARequest").single().startsWith("bad-id||0|1|"))
        // Resting: a new load call skips it, the retry's preload waits out the rest.
        NativeAdBridge.loadFATriple("", "", "bad-id", "Game")
        NativeAdBridge.startFARetry()
        // With nothing loadable, the retry reports OnAdFailed at once, before any time passes.
        assertEquals(listOf("false|Không load được ad nào"), sent("OnAdFailed"))
        idle(3_000)
        // There is still a single request 3.5 s after the failure; the second one has arrived by
        // 5.5 s.
        assertEquals(1, sent("OnFARequest").size)
        idle(2_000)
        assertEquals(2, sent("OnFARequest").size)
    }
}
