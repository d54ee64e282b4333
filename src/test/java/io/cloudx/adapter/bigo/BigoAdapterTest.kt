/*
 * Drives the bigo adapters through HostHarness and compares the events the harness records, as
 * ordered strings like "onAdLoaded(...)", with what each path must report. Each test starts from a
 * cleared SDK config and cleared Initializer flags, with a new Activity and harness. It then calls
 * initialize, bidExtras, load, create and show in an order that hits one rule, or hands host.run a
 * flat input map and checks the whole sequence. Errors are matched by exact code and message text.
 */
package io.cloudx.adapter.bigo

import android.app.Activity
import android.os.Bundle
import io.cloudx.HostHarness
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sg.bigo.ads.BigoAdSdk

/** Each bigo job through the host's path (found by name, driven as the host does), and the checks the adapters make. */
@RunWith(RobolectricTestRunner::class)
class BigoAdapterTest {
    private lateinit var activity: Activity
    private lateinit var host: HostHarness
    /**
     * Server extras for the direct calls; input() repeats the same two values under "server." keys
     * for host.run.
     */
    private val server = Bundle().apply { putString("appID", "10182906"); putString("placement_id", "10182906-10021753") }

    @Before
    fun freshSdk() {
        // The SDK and the Initializer keep process-wide state: each test starts uninitialized.
        BigoAdSdk.config = null
        // Clearing all three flags makes the next initialize run from the start instead of
        // replaying an earlier test's result.
        HostHarness.clearFlags(Initializer, "initialized", "started", "completed")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = HostHarness("bigo", activity)
    }

    /**
     * host.run reads this map: format, server extras under a "server." prefix, and the markup
     * under "adm". Extra pairs are added with +, which also replaces a key already present. For
     * example, input("rewarded", "server.shouldAlwaysRewardUser" to "true") yields five keys.
     */
    private fun input(format: String, vararg more: Pair<String, String>) =
        mapOf("format" to format, "server.appID" to "10182906", "server.placement_id" to "10182906-10021753", "adm" to "<b>Juice</b>") + more

    @Test
    fun metadata() {
        host.metadata()
        assertEquals(listOf("metadata(adapter 6.1.0.0, sdk 6.1.0, host 4.7.0 (4007000), api 1, [BANNER, MREC, INTERSTITIAL, REWARDED])"), host.events)
    }

    @Test
    fun privacyReachesTheBidTokenOnlyOnceInitialized() {
        // Called before initialize, so it must fail, while the privacy set next must still be in
        // effect when the later token is built.
        host.bidExtras("interstitial", server)
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = true, manualIsDoNotSell = true))
        host.initialize(server)
        // The token shows GDPR=true and LGPD=true from the consent flag, and CCPA=false from
        // manualIsDoNotSell = true.
        host.bidExtras("banner", server)
        assertEquals(listOf(
            "onExtrasProvisionFailed(ADAPTER_NOT_INITIALIZED: Bigo Ads SDK not initialized)",
            "onInitialized()",
            "onExtrasProvided({bid_token=app=10182906;GDPR=true;LGPD=true;CCPA=false})"), host.events)
    }

    @Test
    fun initializeNeedsAnAppIdTheSdkTakesAndCanBeRetried() {
        host.initialize(Bundle())
        // A blank appID passes the adapter's empty check and reaches the SDK, which reports
        // completion without being initialized. The third call then succeeds, so a failed attempt
        // does not block a retry.
        host.initialize(Bundle().apply { putString("appID", " ") })
        host.initialize(server)
        assertEquals(listOf(
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Bigo Ads appId is null or empty)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Bigo Ads SDK reported init completion but is not initialized)",
            "onInitialized()"), host.events)
    }

    @Test
    fun bannerAndMrecLoadAtTheirSizesAndShow() {
        host.run(input("banner"))
        host.run(input("mrec"))
        val shown = listOf("metadata", "onInitialized", "onExtrasProvided", "onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdClicked")
        assertEquals(shown + shown, host.names())
        // Each onAdLoaded line is cut between "(" and the first ",", so "onAdLoaded(TextView
        // 320x50px, ..." becomes "TextView 320x50px": the view type and its pixel size.
        assertEquals(listOf("TextView 320x50px", "TextView 300x250px"),
            host.events.filter { it.startsWith("onAdLoaded") }.map { it.substringAfter('(').substringBefore(',') })
    }

    @Test
    fun interstitialLoadsShowsAndHides() {
        host.run(input("interstitial"))
        assertEquals(listOf("metadata", "onInitialized", "onExtrasProvided", "onAdLoaded", "isAdReady",
            "onAdDisplayed", "onAdImpression", "onAdClicked", "onAdHidden"), host.names())
        // Index 4 follows metadata, onInitialized, onExtrasProvided and onAdLoaded.
        assertEquals("isAdReady(true)", host.events[4])
    }

    @Test
    fun rewardedRewardsOnceBeforeHidden() {
        host.run(input("rewarded", "server.shouldAlwaysRewardUser" to "true"))
        assertEquals(listOf("metadata", "onInitialized", "onExtrasProvided", "onAdLoaded", "isAdReady",
            "onAdDisplayed", "onAdImpression", "onAdClicked", "onUserRewarded", "onAdHidden"), host.names())
        assertEquals("onUserRewarded(CloudXReward(label=coins, amount=10))", host.events[8])
    }

    @Test
    fun emptyAdmFailsTheLoad() {
        host.initialize(server)
        for (format in listOf("banner", "interstitial", "rewarded")) host.load(format, server, emptyMap(), "")
        // drop(1) removes onInitialized. Each of the three formats must fail the same way on an
        // empty adm.
        assertEquals(List(3) { "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Bigo Ads bid payload (adm) is empty, null)" }, host.events.drop(1))
    }

    @Test
    fun loadChecksInitSlotSizeAndTheNetworksAnswer() {
        host.load("interstitial", server, emptyMap(), "ad")
        host.initialize(server)
        host.load("rewarded", Bundle(), emptyMap(), "ad")
        host.load("banner", server, emptyMap(), "ad", CloudXAdViewSize(728, 90))
        // A single space is not caught as empty by the adapter. It reaches the network, which
        // answers with its own error, unlike the empty string in emptyAdmFailsTheLoad.
        host.load("banner", server, emptyMap(), " ")
        assertEquals(listOf(
            "onAdError(ADAPTER_NOT_INITIALIZED: Bigo Ads SDK not initialized, null)",
            "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Bigo Ads slot ID (placement_id) is null or empty, null)",
            "onAdError(ADAPTER_INVALID_CONFIGURATION: Unsupported Bigo Ads ad view size: 728x90, null)",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: [Bigo Ads] 1018: empty bid payload, null)"), host.events)
    }

    @Test
    fun showChecksLoadedExpiredAndDisplayFailure() {
        host.initialize(server)
        // Created but never loaded, so isAdReady is false and show reports ADAPTER_AD_NOT_READY.
        host.show(host.create("interstitial", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!, "interstitial")
        val expiring = host.load("rewarded", server, emptyMap(), "ad")!!
        // Advances 61 minutes (61 * 60 * 1000 = 3,660,000 ms), enough for the loaded rewarded ad
        // to report ADAPTER_AD_EXPIRED.
        host.idle(61 * 60 * 1000L)
        host.show(expiring, "rewarded")
        val shown = host.load("interstitial", server, emptyMap(), "ad")!!
        // The ad is ready, but showing over a finishing activity makes the network refuse and the
        // adapter report ADAPTER_DISPLAY_FAILED.
        activity.finish()
        host.show(shown, "interstitial")
        // With onAdLoaded lines filtered out and onInitialized dropped, each of the three shows
        // leaves one isAdReady and one error.
        assertEquals(listOf(
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_EXPIRED: Rewarded ad has expired, null)",
            "isAdReady(true)", "onAdError(ADAPTER_DISPLAY_FAILED: [Bigo Ads] 2005: activity is finishing, null)"),
            host.events.filter { !it.startsWith("onAdLoaded") }.drop(1))
    }

    @Test
    fun destroyDropsALateLoad() {
        host.initialize(server)
        host.create("banner", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!.run {
            load(CloudXAdapterLoadParams())
            destroy()
        }
        // One second of idle lets pending callbacks run. Only onInitialized may be recorded, so
        // nothing from the destroyed banner reaches the host.
        host.idle(1000)
        assertEquals(listOf("onInitialized()"), host.events)
    }
}
