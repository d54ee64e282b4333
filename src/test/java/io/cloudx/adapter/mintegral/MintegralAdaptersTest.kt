/*
 * Drives the Mintegral adapters through HostHarness the way the host would, then compares the
 * ordered event strings the harness records. The tests cover metadata, initialization, bid-token
 * extras, load and show for each format, and the mapping of SDK error messages to error codes.
 * JUnit builds a new instance for each test, so the activity and harness are new each time. The
 * Initializer flags and the SDK singleton live for the whole process, so freshProcess resets them
 * before every test. Most tests initialize first, because token and load requests made without a
 * successful init are refused with ADAPTER_NOT_INITIALIZED.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.mbridge.msdk.MBridgeSDK.PLUGIN_LOAD_STATUS
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.HostHarness
import io.cloudx.adapter.imageViews
import io.cloudx.adapter.withImageHost
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MintegralAdaptersTest {
    /**
     * setup() takes the activity through create, start and resume, so views can be attached to it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The harness is bound to the adapters registered as "mintegral". Its events list collects
     * each callback as one string, in the order the callbacks arrive.
     */
    private val host = HostHarness("mintegral", activity)
    /**
     * This is a getter, not a stored value. Each read copies the events so far, so a list already
     * read does not change when later callbacks arrive.
     */
    private val events get() = host.events.toList()

    /**
     * Every key named in drop is left out of the bundle. For example, extras("appID") holds only
     * appKey, placement_id and ad_unit_id, which is how the tests cause missing-id failures.
     */
    private fun extras(vararg drop: String) = Bundle().apply {
        mapOf("appID" to "144002", "appKey" to "7c22942b", "placement_id" to "1010694", "ad_unit_id" to "2677210")
            .filterKeys { it !in drop }.forEach { (k, v) -> putString(k, v) }
    }

    /** Each test starts from an app where the SDK was never initialized. */
    @Before
    fun freshProcess() {
        // These flags keep their values across tests in the same process. Clearing them lets each
        // test initialize as if for the first time.
        HostHarness.clearFlags(Initializer, "initialized", "completed", "started")
        // The SDK singleton keeps its own load state. Setting its private state field back to
        // INITIAL by reflection undoes an init from an earlier test, including the direct init in
        // initializeYieldsToAnInitSomeoneElseStarted.
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        sdk.javaClass.getDeclaredField("state").apply { isAccessible = true }.set(sdk, PLUGIN_LOAD_STATUS.INITIAL)
    }

    /**
     * The show runs only if load returns an adapter. When load returns null, the recorded events
     * end with the load's outcome.
     */
    private fun loadAndShow(format: String, adm: String, server: Bundle = extras(), local: Map<String, Any> = emptyMap()) {
        host.initialize(server)
        host.load(format, server, local, adm)?.let { host.show(it, format) }
    }

    @Test
    fun metadataNamesVersionsAndFormats() {
        host.metadata()
        // single() also checks that metadata produced exactly one event. The list names eight
        // formats, including APP_OPEN and the two native view sizes.
        assertEquals("metadata(adapter 17.1.91.0, sdk 17.1.91, host 4.2.0 (4002000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE, NATIVE_BANNER, NATIVE_MREC])", events.single())
    }

    @Test
    fun initializeWhileInFlightQueuesTheSecondCallerForTheSameAnswer() {
        // calls = 2 makes a second initialize request before the first has answered. Both callers
        // get onInitialized, so the second one shares the first one's result instead of failing.
        host.initialize(extras(), calls = 2)
        assertEquals(listOf("onInitialized()", "onInitialized()"), events)
    }

    @Test
    fun initializeWithoutAppIdFailsAndEveryLaterCallIsRefused() {
        // The first init fails because appID is missing. The second init has a complete bundle and
        // still gets the same failure. After that, token and load requests are refused as not
        // initialized, so in this process a failed init stays failed.
        host.initialize(extras("appID"))
        host.initialize(extras())
        host.bidExtras("banner", extras())
        host.load("banner", extras(), emptyMap(), "<b>ad</b>")
        assertEquals(listOf(
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Mintegral appId is null or empty)",
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Mintegral appId is null or empty)",
            "onExtrasProvisionFailed(ADAPTER_NOT_INITIALIZED: Mintegral SDK not initialized)",
            "onAdError(ADAPTER_NOT_INITIALIZED: Mintegral SDK not initialized, null)"), events)
    }

    @Test
    fun initializeYieldsToAnInitSomeoneElseStarted() {
        // This starts the SDK directly with appId 1, outside the adapter. The adapter's init then
        // reports success, and the token carries app=1 rather than the server's 144002.
        MBridgeSDKFactory.getMBridgeSDK().init(mapOf("appId" to "1", "appKey" to "k"), activity, null)
        host.initialize(extras())
        host.bidExtras("banner", extras())
        assertEquals("onInitialized()", events[0])
        assertTrue(events[1], events[1].startsWith("onExtrasProvided({bid_token=app=1;"))
    }

    @Test
    fun tokenCarriesTheFormatsAdTypeAndTheConsent() {
        host.initialize(extras())
        // Consent false and do-not-sell true show up in every token as consent=0 and dnt=true.
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = false, manualIsDoNotSell = true))
        // Each format maps to the SDK ad type named in the token: mrec to banner, interstitial to
        // interstitial_video, rewarded to reward_video, app_open to splash, and native to native.
        // drop(1) skips the onInitialized event.
        listOf("mrec", "interstitial", "rewarded", "app_open", "native").forEach { host.bidExtras(it, extras()) }
        assertEquals(listOf("banner", "interstitial_video", "reward_video", "splash", "native").map {
            "onExtrasProvided({bid_token=app=144002;type=$it;consent=0;dnt=true;ch=Y+H6DFttYrPQYcIAicKwJQKQYrN=})"
        }, events.drop(1))
    }

    @Test
    fun bannerLoadsItsViewThenReportsImpressionAndTap() {
        loadAndShow("mrec", "<b>Kayaks</b>")
        // events[0] is onInitialized. The creative id starts with the ad_unit_id, and the suffix
        // after it is only required to be word characters.
        assertTrue(events[1], events[1].matches(Regex("""onAdLoaded\(MBBannerView 300x250px, \{creative_id=2677210_\w+}\)""")))
        assertEquals(listOf("onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)"), events.drop(2))
    }

    @Test
    fun interstitialShowsOnceThenIsNoLongerReady() {
        host.initialize(extras())
        // The !! makes the test fail at once if the load returned no adapter.
        val adapter = host.load("interstitial", extras(), emptyMap(), "<b>Kayaks</b> click")!!
        // The same adapter is shown twice. The second show finds isAdReady false and fails with
        // AD_NOT_READY, so one show uses up an interstitial.
        repeat(2) { host.show(adapter, "interstitial") }
        assertEquals(listOf("isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)", "onAdHidden(null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not ready to show (isBidReady=false), null)"),
            events.drop(2))
    }

    @Test
    fun rewardedPaysOnACompleteViewOrWhenTheServerSaysAlways() {
        // There are three rounds. A full video pays and then hides. A "skip" video hides with no
        // reward. A "skip" video with shouldAlwaysRewardUser set to true still pays. The filter
        // keeps only reward and hide events, so the init and load events between rounds do not
        // matter.
        loadAndShow("rewarded", "video")
        loadAndShow("rewarded", "video skip")
        loadAndShow("rewarded", "video skip", extras().apply { putBoolean("shouldAlwaysRewardUser", true) })
        val reward = "onUserRewarded(CloudXReward(label=coins, amount=10))"
        assertEquals(listOf(reward, "onAdHidden(null)", "onAdHidden(null)", reward, "onAdHidden(null)"),
            events.filter { it.startsWith("onUserRewarded") || it.startsWith("onAdHidden") })
    }

    @Test
    fun appOpenIsDrawnOverTheActivityUntilDismissed() {
        loadAndShow("app_open", "<h1>Kayaks</h1>")
        assertEquals(listOf("isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdHidden(null)"), events.drop(2))
        // After dismissal the content view has no children, so the app-open ad leaves nothing
        // attached to the activity's layout.
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }

    @Test
    fun nativeFetchesItsIconFromTheCdnAndReportsImpressionAndClick() {
        // Inside this block, the image host answers the icon path with an image that the last
        // assertion measures as 64 pixels wide. That width shows the native view's icon came from
        // this path.
        withImageHost("mbridge.cdn", "/icon/2677210.png", 64) {
            // Setting cloudx_is_native_in_ad_view to true marks the native ad as shown inside an
            // ad view. In that case the load test shows that an empty title is refused.
            loadAndShow("native", "title=Kayaks&cta=Book", local = mapOf("cloudx_is_native_in_ad_view" to true))
        }
        assertEquals(listOf("onAdImpression()", "prepareForInteraction(true)", "onAdClicked()"), events.drop(2))
        assertEquals(64, activity.window.decorView.imageViews().single().drawable.intrinsicWidth)
    }

    @Test
    fun loadFailsForMissingIdsEmptyOrBlankMarkupAndAnUntitledNativeInAnAdView() {
        host.initialize(extras())
        host.load("interstitial", extras("placement_id"), emptyMap(), "ad")
        host.load("rewarded", extras("ad_unit_id"), emptyMap(), "ad")
        // Empty markup fails in the adapter as invalid extras, before the SDK sees it.
        host.load("banner", extras(), emptyMap(), "")
        host.load("app_open", extras(), emptyMap(), " ")
        // A blank " " passes that check and reaches the SDK, which reports no fill. A native ad in
        // an ad view with an empty title fails as missing assets.
        host.load("native", extras(), mapOf("cloudx_is_native_in_ad_view" to true), "title=&desc=Sunset")
        assertEquals(listOf(
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Mintegral placement ID is null or empty, null)",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Mintegral ad unit ID is null or empty, null)",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Mintegral bid token (adm) is empty, null)",
            "onAdError(ADAPTER_NO_FILL: [Mintegral] no ads available, null)",
            "onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)"), events.drop(1))
    }

    @Test
    fun sdkMessagesMapToTheFirstMatchingCategory() {
        // The second message contains a timeout marker and an empty-return marker, yet it maps to
        // NO_FILL, not TIMEOUT, so the empty-return check wins. A null message falls through to
        // INTERNAL_ERROR.
        mapOf(
            "init error" to CloudXErrorCode.ADAPTER_NOT_INITIALIZED,
            "EXCEPTION_TIMEOUT EXCEPTION_RETURN_EMPTY" to CloudXErrorCode.ADAPTER_NO_FILL,
            "Network Exception" to CloudXErrorCode.ADAPTER_NO_CONNECTION,
            "load timeout" to CloudXErrorCode.ADAPTER_TIMEOUT,
            "EXCEPTION_UNIT_NOT_FOUND" to CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION,
            null to CloudXErrorCode.ADAPTER_INTERNAL_ERROR,
        ).forEach { (message, code) -> assertEquals(message, code, message.toMintegralError().code) }
        // A null message also gets default text, with the same [Mintegral] prefix used in load
        // errors.
        assertEquals("[Mintegral] Unknown Mintegral error", null.toMintegralError().message)
    }
}
