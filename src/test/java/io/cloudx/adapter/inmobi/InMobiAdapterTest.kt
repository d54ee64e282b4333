/*
 * Drives the inmobi adapters through HostHarness and checks the recorded events, including the bid
 * token JSON, banner view sizes, the mute flag and a native icon fetched from a local HTTP server.
 * Each test clears InMobiSdk.accountId and the Initializer's started and completed flags, then
 * builds a new Activity and harness. Robolectric's native graphics mode lets the native test
 * encode a real PNG and check that it lands in an ImageView.
 */
package io.cloudx.adapter.inmobi

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.inmobi.sdk.InMobiSdk
import com.sun.net.httpserver.HttpServer
import io.cloudx.HostHarness
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Each inmobi job through the host's path (found by name, driven as the host does), and the checks the adapters make. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InMobiAdapterTest {
    private lateinit var activity: Activity
    private lateinit var host: HostHarness
    /**
     * Used both in the server bundles and inside the expected bid token JSON, so the token must
     * echo it.
     */
    private val account = "4028cb8b2c3a0b45012c406824e800ba"
    private val server = Bundle().apply { putString("accountId", account); putString("placement_id", "1719323985432") }

    @Before
    fun freshSdk() {
        // The SDK and the Initializer keep process-wide state: each test starts uninitialized.
        InMobiSdk.accountId = null
        HostHarness.clearFlags(Initializer, "started", "completed")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = HostHarness("inmobi", activity)
    }

    /**
     * adm defaults to small HTML. Because the vararg follows a defaulted parameter, callers that
     * add pairs must also pass adm.
     */
    private fun input(format: String, adm: String = "<b>Coffee</b>", vararg more: Pair<String, String>) =
        mapOf("format" to format, "server.accountId" to account, "server.placement_id" to "1719323985432", "adm" to adm) + more

    /**
     * Walks a view tree. An ImageView returns itself, a ViewGroup yields its children's images in
     * order, and any other view counts 0 children and yields none.
     */
    private fun View.images(): List<ImageView> =
        if (this is ImageView) listOf(this) else (0 until ((this as? ViewGroup)?.childCount ?: 0)).flatMap { (this as ViewGroup).getChildAt(it).images() }

    /**
     * The first three names every host.run records before the format-specific ones.
     */
    private val shown = listOf("metadata", "onInitialized", "onExtrasProvided")

    @Test
    fun metadata() {
        host.metadata()
        assertEquals(listOf("metadata(adapter 11.5.1.0, sdk 11.5.1, host 4.2.0 (4002000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, NATIVE_BANNER, NATIVE_MREC])"), host.events)
    }

    @Test
    fun privacyAndPartnerReachTheBidTokenOnlyOnceInitialized() {
        // Bundle(server) copies the extras, so adding "tp" leaves server unchanged.
        val partner = Bundle(server).apply { putString("tp", "c_cloudx") }
        host.bidExtras("banner", partner)
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = true, manualIsDoNotSell = true))
        host.initialize(partner)
        host.bidExtras("banner", partner)
        assertEquals("onExtrasProvisionFailed(ADAPTER_NOT_INITIALIZED: InMobi SDK not initialized)", host.events[0])
        // events[1] is onInitialized. The token carries the account, the tp value with tp-v and
        // tp-ver beside it, and the consent and do-not-sell values set before initialize.
        assertEquals("onExtrasProvided({bid_token={\"account\":\"$account\",\"extras\":{\"tp\":\"c_cloudx\",\"tp-v\":\"4.7.0\"," +
            "\"tp-ver\":\"4.7.0\"},\"gdpr\":{\"gdpr_consent_available\":true},\"do_not_sell\":true}})", host.events[2])
    }

    @Test
    fun initializeFailsWithoutAnAccountAndKeepsThatAnswer() {
        host.initialize(Bundle())
        // The earlier failure is kept, so valid extras fail with the same message.
        host.initialize(server)
        assertEquals(List(2) { "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: InMobi account ID is null or empty)" }, host.events)
    }

    @Test
    fun initializeFailsWhenTheNetworkRejectsTheAccount() {
        host.initialize(Bundle().apply { putString("accountId", "not-an-account") })
        // The message comes from the network and names the rejected account.
        assertEquals(listOf("onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Invalid account id: not-an-account)"), host.events)
    }

    @Test
    fun bannerAndMrecLoadAtTheirSizesAndShow() {
        host.run(input("banner"))
        host.run(input("mrec"))
        val view = shown + listOf("onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdClicked")
        assertEquals(view + view, host.names())
        // Cuts each onAdLoaded line between "(" and the first ",", e.g. "InMobiBanner 320x50px".
        assertEquals(listOf("InMobiBanner 320x50px", "InMobiBanner 300x250px"),
            host.events.filter { it.startsWith("onAdLoaded") }.map { it.substringAfter('(').substringBefore(',') })
    }

    @Test
    fun interstitialLoadsMutedShowsAndHides() {
        host.run(input("interstitial", "<h1>Bikes</h1>", "server.is_muted" to "true"))
        assertEquals(shown + listOf("onAdLoaded", "isAdReady", "onAdDisplayed", "onAdImpression", "onAdHidden"), host.names())
        // server.is_muted=true must reach the SDK's process-wide muted flag.
        assertTrue(InMobiSdk.muted)
    }

    @Test
    fun rewardedPaysTheUnlockedRewardOrTheAlwaysRewardOnceBeforeHidden() {
        // A rewards object in the markup is paid. Plain HTML pays only when shouldAlwaysRewardUser
        // is set.
        host.run(input("rewarded", """{"rewards":{"gems":5}}"""))
        host.run(input("rewarded", "<h1>No reward</h1>"))
        host.run(input("rewarded", "<h1>No reward</h1>", "server.shouldAlwaysRewardUser" to "true"))
        val played = shown + listOf("onAdLoaded", "isAdReady", "onAdDisplayed", "onAdImpression")
        assertEquals(played + "onUserRewarded" + "onAdHidden" + played + "onAdHidden" + played + "onUserRewarded" + "onAdHidden", host.names())
    }

    @Test
    fun nativeLoadsItsAssetsAndIconFromTheImageHostThenCountsImpressionAndClick() {
        val icon = ByteArrayOutputStream().also { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the OS pick a free port, read back from address for the property below.
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/icon.png") { it.sendResponseHeaders(200, icon.size.toLong()); it.responseBody.use { body -> body.write(icon) } }
            start()
        }
        // inmobi.assets gives the base URL, so the relative icon name "icon.png" resolves to this
        // server's /icon.png context.
        System.setProperty("inmobi.assets", "http://127.0.0.1:${images.address.port}")
        try {
            host.initialize(server)
            val adapter = host.load("native", server, emptyMap(), """{"title":"Harbor Coffee","cta":"Order","icon":"icon.png"}""")!!
            host.show(adapter, "native")
            // Each event is cut before ", {creative_id", so the creative payload is left out, e.g.
            // "onNativeAdLoaded(Harbor Coffee".
            assertEquals(listOf("onInitialized()", "onNativeAdLoaded(Harbor Coffee", "prepareForInteraction(true)",
                "onAdImpression()", "onAdClicked()"), host.events.map { it.substringBefore(", {creative_id") })
            // single() fails unless the content view holds exactly one ImageView. A non-null
            // drawable shows the fetched icon was set.
            assertTrue(activity.findViewById<View>(android.R.id.content).images().single().drawable != null)
            // No title fails as missing assets. Non-JSON markup is rejected by the SDK with
            // INVALID_RESPONSE_IN_LOAD.
            host.load("native", server, emptyMap(), """{"cta":"Order"}""")
            host.load("native", server, emptyMap(), "<b>not assets</b>")
            assertEquals(listOf("onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)",
                "onAdError(ADAPTER_INTERNAL_ERROR: [InMobi] code=INVALID_RESPONSE_IN_LOAD, message=not a native response)"), host.events.takeLast(2))
        } finally {
            // Stopping with 0 delay and clearing the property keep the server and base URL out of
            // later tests.
            images.stop(0)
            System.clearProperty("inmobi.assets")
        }
    }

    @Test
    fun loadChecksInitPlacementAndTheNetworksAnswer() {
        host.load("banner", server, emptyMap(), "ad")
        host.initialize(server)
        // A placement_id of "city-bikes" is rejected by the adapter as invalid.
        host.load("interstitial", Bundle(server).apply { putString("placement_id", "city-bikes") }, emptyMap(), "ad")
        // An empty adm reaches the network and fails there as REQUEST_INVALID.
        host.load("rewarded", server, emptyMap(), "")
        assertEquals(listOf(
            "onAdError(ADAPTER_NOT_INITIALIZED: InMobi SDK not initialized, null)",
            "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: InMobi placement ID is null or invalid, null)",
            "onAdError(ADAPTER_BAD_REQUEST: [InMobi] code=REQUEST_INVALID, message=empty ad response, null)"), host.events)
    }

    @Test
    fun showBeforeALoadIsNotReady() {
        host.initialize(server)
        host.show(host.create("interstitial", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!, "interstitial")
        host.show(host.create("rewarded", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!, "rewarded")
        // drop(1) removes onInitialized. Each unloaded ad reports readiness false, then not ready.
        assertEquals(listOf("isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded ad is not loaded or ready to play, null)"), host.events.drop(1))
    }
}
