/*
 * Drives the digitalturbine adapters through HostHarness and checks the recorded events, and for
 * privacy the messages logged under the DTExchange tag. Before each test, the SDK's static appId
 * is nulled by reflection and the Initializer's started and completed flags are cleared, so
 * initialization is decided again. A new Activity and harness give each test an empty event list.
 * Full-screen ads use a small VAST document as markup and native ads a JSON asset object. Each
 * test orders initialize, load, create and show to reach one rule.
 */
package io.cloudx.adapter.digitalturbine

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import io.cloudx.HostHarness
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Each digitalturbine job through the host's path (found by name, driven as the host does), and the checks the adapters make. */
@RunWith(RobolectricTestRunner::class)
class DigitalTurbineAdapterTest {
    private lateinit var activity: Activity
    private lateinit var host: HostHarness
    private val server = Bundle().apply { putString("appID", "102960"); putString("placement_id", "1234567") }
    private val vast = "<VAST version=\"4.0\"><Ad id=\"dt-1\"/></VAST>"
    private val native = """{"title":"Juice","description":"Cold-pressed","cta":"Order now","icon":"https://ads.example.com/i.png"}"""

    @Before
    fun freshSdk() {
        // The SDK and the Initializer keep process-wide state: each test starts uninitialized.
        InneractiveAdManager::class.java.getDeclaredField("appId").apply { isAccessible = true }.set(null, null)
        HostHarness.clearFlags(Initializer, "started", "completed")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = HostHarness("digitalturbine", activity)
    }

    /**
     * Mirrors the server bundle under "server." keys. The markup is a parameter because
     * full-screen and native formats need different adm.
     */
    private fun input(format: String, adm: String, vararg more: Pair<String, String>) =
        mapOf("format" to format, "server.appID" to "102960", "server.placement_id" to "1234567", "adm" to adm) + more

    @Test
    fun metadata() {
        host.metadata()
        assertEquals(listOf("metadata(adapter 8.5.0.0, sdk 8.5.0, host 4.2.0 (4002000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, NATIVE_BANNER, NATIVE_MREC])"), host.events)
    }

    @Test
    fun privacyReachesTheSdk() {
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = true, manualIsDoNotSell = true))
        // Stores an IAB TCF consent string in the default shared preferences. The next privacy
        // call, with consent unset, finds it and passes it on.
        activity.getSharedPreferences("${activity.packageName}_preferences", 0).edit().putString("IABTCF_TCString", "CPtc").commit()
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = null, manualIsDoNotSell = null))
        // With consent and do-not-sell both true, the SDK gets consent true and one US privacy
        // string. With both null, consent is cleared, the stored string is forwarded and a
        // different US privacy string is set.
        assertEquals(listOf("gdpr consent true", "us privacy 1YY-", "gdpr consent cleared", "gdpr consent string CPtc", "us privacy 1---"),
            ShadowLog.getLogsForTag("DTExchange").map { it.msg })
    }

    @Test
    fun initializeWithAnAppIdIsReplayed() {
        host.initialize(server)
        // No appID this time, yet success is replayed: once initialized, the Initializer answers
        // from its kept result without checking the extras.
        host.initialize(Bundle())
        assertEquals(listOf("onInitialized()", "onInitialized()"), host.events)
    }

    @Test
    fun initializeWithoutAnAppIdOrWithOneTheSdkRefusesFailsForGood() {
        host.initialize(Bundle())
        // Valid extras still fail here because the earlier failure is kept.
        host.initialize(server)
        // Only clearing the flags gets past a kept failure. The next two calls both report
        // INVALID_APP_ID, because the second replays the first.
        HostHarness.clearFlags(Initializer, "started", "completed")
        host.initialize(Bundle().apply { putString("appID", "app-x") })
        host.initialize(server)
        assertEquals(List(2) { "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Digital Turbine app ID is null or empty)" } +
            List(2) { "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Digital Turbine init status=INVALID_APP_ID)" }, host.events)
    }

    @Test
    fun interstitialLoadsShowsAndHides() {
        host.run(input("interstitial", vast))
        // This path records no onExtrasProvided; the third recorded name is "missing".
        assertEquals(listOf("metadata", "onInitialized", "missing", "onAdLoaded", "isAdReady",
            "onAdDisplayed", "onAdImpression", "onAdHidden"), host.names())
        assertEquals("isAdReady(true)", host.events[4])
        // onAdDisplayed and onAdImpression must carry the same payload, which begins with a
        // creative_id.
        assertEquals(host.events[5].removePrefix("onAdDisplayed"), host.events[6].removePrefix("onAdImpression"))
        assertTrue(host.events[5], host.events[5].startsWith("onAdDisplayed({creative_id=cr-"))
    }

    @Test
    fun rewardedVideoRewardsOnceOnGrantAndDismissal() {
        // Both the local reward-on-grant extra and the server always-reward flag are set, yet
        // onUserRewarded must appear exactly once, at index 7, before onAdHidden.
        host.run(input("rewarded", vast, "local.cloudx_reward_on_grant" to "true", "server.shouldAlwaysRewardUser" to "true"))
        assertEquals(listOf("metadata", "onInitialized", "missing", "onAdLoaded", "isAdReady",
            "onAdDisplayed", "onAdImpression", "onUserRewarded", "onAdHidden"), host.names())
        assertEquals("onUserRewarded(CloudXReward(label=coins, amount=10))", host.events[7])
    }

    @Test
    fun rewardedDisplayAdEarnsNothingUnlessAlwaysRewardUser() {
        // Plain HTML makes a display ad. Without shouldAlwaysRewardUser it ends with onAdHidden
        // and no reward; with the flag, a reward comes first.
        host.run(input("rewarded", "<h1>Castle Siege</h1>"))
        host.run(input("rewarded", "<h1>Castle Siege</h1>", "server.shouldAlwaysRewardUser" to "true"))
        val shown = listOf("metadata", "onInitialized", "missing", "onAdLoaded", "isAdReady", "onAdDisplayed", "onAdImpression")
        assertEquals(shown + "onAdHidden" + shown + "onUserRewarded" + "onAdHidden", host.names())
    }

    @Test
    fun nativeAdComesFromTheMarkupAndReportsImpressionAndClick() {
        host.initialize(server)
        val adapter = host.load("native", server, emptyMap(), native)!!
        // The harness keeps the loaded native ad. Description maps to body, and the icon string
        // becomes a Uri.
        val ad = host.loaded as CloudXNativeAd
        assertEquals(listOf("Juice", "Cold-pressed", "Order now", Uri.parse("https://ads.example.com/i.png")),
            listOf(ad.title, ad.body, ad.callToAction, ad.icon?.uri))
        host.show(adapter, "native")
        // The impression is recorded on show, before prepareForInteraction, and the click follows.
        assertEquals(listOf("onInitialized", "onNativeAdLoaded", "onAdImpression", "prepareForInteraction", "onAdClicked"), host.names())
    }

    @Test
    fun emptyMarkupFailsEveryFormat() {
        host.initialize(server)
        for (format in listOf("interstitial", "rewarded", "native")) host.load(format, server, emptyMap(), "")
        // The two full-screen failures carry a trailing null; the native one is recorded without
        // it.
        assertEquals(List(2) { "onAdError(ADAPTER_NO_FILL: [DigitalTurbine] code=NO_FILL, null)" } +
            "onAdError(ADAPTER_NO_FILL: [DigitalTurbine] code=NO_FILL)", host.events.drop(1))
    }

    @Test
    fun loadChecksInitSpotIdAndNativeAssets() {
        host.load("interstitial", server, emptyMap(), vast)
        host.initialize(server)
        host.load("rewarded", Bundle(), emptyMap(), vast)
        host.load("native", Bundle(), emptyMap(), native)
        // A spot_id key alone, with no placement_id, is enough for a load, which yields
        // onAdLoaded(null).
        host.load("rewarded", Bundle().apply { putString("spot_id", "1234570") }, emptyMap(), vast)
        // Only a description, with no title, cta or icon, fails as missing assets. HTML for a
        // native ad is rejected by the SDK as SERVER_INVALID_RESPONSE.
        host.load("native", server, emptyMap(), """{"description":"Cold-pressed"}""")
        host.load("native", server, emptyMap(), "<h1>Juice</h1>")
        assertEquals(listOf(
            "onAdError(ADAPTER_NOT_INITIALIZED: [DigitalTurbine] code=SDK_NOT_INITIALIZED, null)",
            "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Digital Turbine spot ID is null or empty, null)",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Digital Turbine spot ID is null or empty)",
            "onAdLoaded(null)",
            "onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)",
            "onAdError(ADAPTER_BAD_REQUEST: [DigitalTurbine] code=SERVER_INVALID_RESPONSE)"), host.events)
    }

    @Test
    fun showChecksReadyAndDisplayErrors() {
        host.initialize(server)
        host.show(host.create("rewarded", server, emptyMap(), vast, CloudXAdViewSize.standard)!!, "rewarded")
        val shown = host.load("interstitial", server, emptyMap(), vast)!!
        host.show(shown, "interstitial")
        // The same interstitial shown a second time is not ready: one load gives one show.
        host.show(shown, "interstitial")
        val failing = host.load("interstitial", server, emptyMap(), vast)!!
        activity.finish()
        // Over a finishing activity, the SDK's display error is wrapped into
        // ADAPTER_DISPLAY_FAILED, and onAdHidden is still reported after it.
        host.show(failing, "interstitial")
        assertEquals(listOf(
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded is not ready, null)",
            "isAdReady(true)", "onAdHidden(null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial is not ready, null)",
            "isAdReady(true)", "onAdError(ADAPTER_DISPLAY_FAILED: Interstitial display error: " +
                "com.fyber.inneractive.sdk.external.InneractiveUnitController\$AdDisplayError: activity is finishing, null)", "onAdHidden(null)"),
            host.events.filter { it.startsWith("isAdReady") || it.startsWith("onAdError") || it.startsWith("onAdHidden") })
    }

    @Test
    fun destroyDropsALateLoad() {
        host.initialize(server)
        host.create("interstitial", server, emptyMap(), vast, CloudXAdViewSize.standard)!!.run {
            load(CloudXAdapterLoadParams())
            destroy()
        }
        // destroy came right after load. After one second of idle, only onInitialized may be
        // recorded.
        host.idle(1000)
        assertEquals(listOf("onInitialized()"), host.events)
    }
}
