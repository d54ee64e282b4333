/*
 * Drives the Unity Ads adapters through HostHarness and checks the ordered events. The tests cover
 * metadata, initialization and its in-flight guard, bid tokens by format with privacy flags, load
 * and show for each format, reward rules, and readiness after a show or after expiry. freshProcess
 * clears UnityAds.config and the Initializer's initialized and initializing flags, because both
 * live for the whole process. The activity and harness belong to each test instance. Tests use
 * host.idle to advance time when a result or an expiry depends on delayed work.
 */
package io.cloudx.adapter.unityads

import android.app.Activity
import android.os.Bundle
import com.unity3d.ads.UnityAds
import io.cloudx.HostHarness
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityAdsAdaptersTest {
    /**
     * setup() takes the activity through create, start and resume before the harness uses it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = HostHarness("unityads", activity)
    /**
     * This is a getter that copies the events on each read, so a list already read does not change
     * later.
     */
    private val events get() = host.events.toList()

    /**
     * Passing null for an id leaves its key out of the bundle entirely. alwaysReward adds the
     * shouldAlwaysRewardUser flag.
     */
    private fun extras(gameId: String? = "5218934", placement: String? = "Placement_Android", alwaysReward: Boolean = false) =
        Bundle().apply {
            gameId?.let { putString("game_id", it) }
            placement?.let { putString("placement_id", it) }
            if (alwaysReward) putBoolean("shouldAlwaysRewardUser", true)
        }

    /** Each test starts from an app where the SDK was never initialized. */
    @Before
    fun freshProcess() {
        UnityAds.config = null
        // The flags are named as they stand in Initializer. Clearing initializing as well lets
        // each test start a new init.
        HostHarness.clearFlags(Initializer, "initialized", "initializing")
    }

    /**
     * The show runs only if load returns an adapter.
     */
    private fun loadAndShow(format: String, adm: String, server: Bundle = extras(), local: Map<String, Any> = emptyMap()) {
        host.initialize(server)
        host.load(format, server, local, adm)?.let { host.show(it, format) }
    }

    @Test
    fun metadataNamesVersionsAndFormats() {
        host.metadata()
        // This network supports only the four banner and full-screen formats.
        assertEquals(listOf("metadata(adapter 4.21.0.2, sdk 4.21.0, host 4.2.0 (4002000), api 1, [BANNER, MREC, INTERSTITIAL, REWARDED])"),
            events)
    }

    @Test
    fun initializeNeedsANumericGameIdFailsASecondCallInFlightAndCanBeRetried() {
        // A missing game ID fails validation, and a game ID that is not numeric is refused by the
        // SDK.
        host.initialize(extras(gameId = null))
        host.initialize(extras(gameId = "my-game"))
        // Two calls made while the first init is still in flight: the second fails at once as
        // already in progress.
        host.initialize(extras(), calls = 2)
        // Ten milliseconds of idle time let the first init finish, and it then reports
        // onInitialized.
        host.idle(10)
        // A later call also succeeds, so only an overlapping call is refused.
        host.initialize(extras())
        assertEquals(listOf(
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Unity Ads game ID is null or empty)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Invalid game id: my-game)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Unity Ads SDK initialization already in progress)",
            "onInitialized()", "onInitialized()"), events)
    }

    @Test
    fun tokenIsAskedForTheFormatWithThePrivacyChoicesAndIsNullBeforeInit() {
        // Before init the SDK returns a null token, which is reported as an internal error.
        host.bidExtras("banner", extras())
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = true, manualIsDoNotSell = true))
        host.initialize(extras())
        // An mrec asks for a BANNER token. Every token carries consent and opt-out as true, along
        // with the versions after by=.
        listOf("mrec", "interstitial", "rewarded").forEach { host.bidExtras(it, extras()) }
        assertEquals(listOf("onExtrasProvisionFailed(ADAPTER_INTERNAL_ERROR: Unity bid token is null)", "onInitialized()") +
            listOf("BANNER", "INTERSTITIAL", "REWARDED").map {
                "onExtrasProvided({bid_token=game=5218934;format=$it;consent=true;opt_out=true;by=cloudx 4.7.0/4.21.0.2})"
            }, events)
    }

    @Test
    fun bannerLoadsItsViewThenReportsImpressionAndTap() {
        loadAndShow("mrec", "<b>Racers</b>")
        // The MREC loads as a 300x250 view, and then displays, counts an impression and takes a
        // click.
        assertEquals(listOf("onInitialized()", "onAdLoaded(TextView 300x250px, null)", "onAdDisplayed(null)", "onAdImpression(null)",
            "onAdClicked(null)"), events)
    }

    @Test
    fun interstitialShowsOnceAndAnExpiredOneIsNotReady() {
        host.initialize(extras())
        val adapter = host.load("interstitial", extras(), emptyMap(), "<b>Racers</b> click")!!
        repeat(2) { host.show(adapter, "interstitial") }
        // A second interstitial loads, and the first two events are skipped by drop(2).
        val expiring = host.load("interstitial", extras(), emptyMap(), "<b>Racers</b>")!!
        // 60 * 60 * 1000 is 3,600,000 ms, one hour of idle time. Afterwards the second ad reports
        // not ready, so a loaded ad expires within that hour.
        host.idle(60 * 60 * 1000L)
        host.show(expiring, "interstitial")
        assertEquals(listOf("isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)", "onAdHidden(null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)",
            "onAdLoaded(null)", "isAdReady(false)",
            "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)"), events.drop(2))
    }

    @Test
    fun rewardedPaysOnceOnCompletionOrWhenTheServerSaysAlwaysAndNoneOnSkip() {
        // Four rounds: a full video pays, and a "skip" video pays nothing.
        loadAndShow("rewarded", "video")
        loadAndShow("rewarded", "video skip")
        loadAndShow("rewarded", "video skip", extras(alwaysReward = true))
        // A "skip" video with shouldAlwaysRewardUser set pays. The cloudx_reward_on_grant local
        // extra also pays, and in every case the reward comes exactly once and before onAdHidden.
        loadAndShow("rewarded", "video", local = mapOf("cloudx_reward_on_grant" to true))
        val reward = "onUserRewarded(CloudXReward(label=coins, amount=10))"
        assertEquals(listOf(reward, "onAdHidden(null)", "onAdHidden(null)", reward, "onAdHidden(null)", reward, "onAdHidden(null)"),
            events.filter { it.startsWith("onUserRewarded") || it.startsWith("onAdHidden") })
        // a shown ad is spent: showing it again is refused as not ready
        val spent = host.load("rewarded", extras(), emptyMap(), "video")!!
        host.show(spent, "rewarded")
        // Clearing the shared list leaves only the second show's events for the assertion.
        host.events.clear()
        host.show(spent, "rewarded")
        assertEquals(listOf("isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded ad is not loaded or ready to play, null)"), events)
    }

    @Test
    fun loadFailsUninitializedWithoutAPlacementOrWithoutMarkup() {
        // A load before init fails as not initialized.
        host.load("rewarded", extras(), emptyMap(), "video")
        host.initialize(extras())
        host.load("banner", extras(placement = null), emptyMap(), "<b>Racers</b>")
        // Empty markup passes the adapter's checks and comes back from the SDK as no fill for the
        // placement.
        host.load("banner", extras(), emptyMap(), "")
        // create without load leaves the interstitial unloaded, so show is refused.
        host.show(host.create("interstitial", extras(), emptyMap(), "x", CloudXAdViewSize.standard)!!, "interstitial")
        assertEquals(listOf(
            "onAdError(ADAPTER_NOT_INITIALIZED: Unity Ads SDK not initialized, null)", "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Unity Ads placement ID is null or empty, null)",
            "onAdError(ADAPTER_NO_FILL: [Unity Ads] error 52100: No fill for placement Placement_Android, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)"), events)
    }
}
