/*
 * Runs the Pangle adapters through HostHarness, either step by step or with host.run on an input
 * map. Each test then checks the full ordered events, or only their names. freshSdk clears
 * PAGSdk's config and the Initializer flag, then builds a new activity and harness, so each test
 * starts uninitialized with an empty event list. The tests cover initialization and retry, bid
 * tokens with slot, size and region, each format's load and show, native asset checks with an icon
 * served by an image host, and a load dropped after destroy.
 */
package io.cloudx.adapter.pangle

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import io.cloudx.HostHarness
import io.cloudx.adapter.imageViews
import io.cloudx.adapter.withImageHost
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

/** Each pangle job through the host's path (found by name, driven as the host does), and the checks the adapters make. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PangleAdapterTest {
    /**
     * Both are assigned in freshSdk, so they are created only after the SDK state has been reset.
     */
    private lateinit var activity: Activity
    private lateinit var host: HostHarness
    /**
     * These server extras hold the app ID and placement ID that init, the tokens and the loads
     * succeed with.
     */
    private val server = Bundle().apply { putString("appID", "8025677"); putString("placement_id", "980088188") }

    @Before
    fun freshSdk() {
        // The SDK and the Initializer keep process-wide state: each test starts uninitialized.
        PAGSdk.config = null
        Initializer.initialized.set(false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host = HostHarness("pangle", activity)
    }

    /**
     * This is the input map for host.run. The server extras go under keys prefixed with server.,
     * and the markup goes under adm.
     */
    private fun input(format: String, adm: String = "<b>Yoga</b>") =
        mapOf("format" to format, "server.appID" to "8025677", "server.placement_id" to "980088188", "adm" to adm)

    /**
     * These are the event names each host.run records, in this order, before the ad's own events
     * begin.
     */
    private val setUp = listOf("metadata", "missing", "onInitialized", "onExtrasProvided")

    @Test
    fun metadata() {
        host.metadata()
        assertEquals(listOf("metadata(adapter 8.4.0.5.0, sdk 8.4.0.5, host 4.3.0 (4003000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE, NATIVE_BANNER, NATIVE_MREC])"), host.events)
    }

    @Test
    fun initializeNeedsAnAppIdTheNetworkTakesAndCanBeRetried() {
        // An empty bundle fails validation. An app ID that the network refuses fails with its code
        // and message.
        host.initialize(Bundle())
        host.initialize(Bundle().apply { putString("appID", "yoga-app") })
        host.initialize(server)
        // After a successful init, even an empty bundle reports onInitialized, so later calls
        // reuse that success without checking extras again.
        host.initialize(Bundle())
        assertEquals(listOf(
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Pangle app ID is null or empty)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Pangle init failed: code=4000, message=invalid app id: yoga-app)",
            "onInitialized()", "onInitialized()"), host.events)
    }

    @Test
    fun bidTokenCarriesSlotSizeAndTheRegionOnceInitialized() {
        // Before init, the token request fails as not initialized.
        host.bidExtras("banner", server)
        host.initialize(server)
        host.bidExtras("banner", server)
        val locale = Locale.getDefault()
        // The default locale is set to English only for this request and restored in finally, so
        // other tests keep their locale. With that locale and empty extras, the token carries only
        // app_id and adx_id, with no slot, size or target_region.
        Locale.setDefault(Locale.ENGLISH)
        try {
            host.bidExtras("interstitial", Bundle())
        } finally {
            Locale.setDefault(locale)
        }
        // The banner token carries the slot ID, the 320x50 banner size and target_region=US, and
        // target_region is also given as a separate extra.
        assertEquals(listOf(
            "onExtrasProvisionFailed(ADAPTER_NOT_INITIALIZED: Pangle SDK not initialized)",
            "onInitialized()",
            "onExtrasProvided({bid_token={\"app_id\":\"8025677\",\"adx_id\":\"312\",\"slot_id\":\"980088188\",\"banner_size\":\"320x50\"," +
                "\"target_region\":\"US\"}, target_region=US})",
            "onExtrasProvided({bid_token={\"app_id\":\"8025677\",\"adx_id\":\"312\"}})"), host.events)
    }

    @Test
    fun bannerAndMrecLoadAtTheirSizesAndShow() {
        host.run(input("banner"))
        host.run(input("mrec"))
        val view = setUp + listOf("onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdClicked")
        // host.names gives event names only. Banner and MREC produce the same sequence, so the
        // expected list is that sequence twice.
        assertEquals(view + view, host.names())
        // The text between '(' and the first ',' holds the loaded view's class and size.
        assertEquals(listOf("TextView 320x50px", "TextView 300x250px"),
            host.events.filter { it.startsWith("onAdLoaded") }.map { it.substringAfter('(').substringBefore(',') })
    }

    @Test
    fun interstitialAndAppOpenLoadShowAndHide() {
        host.run(input("interstitial"))
        host.run(input("app_open"))
        // Full-screen formats add isAdReady before display and end with onAdHidden instead of a
        // click.
        val played = setUp + listOf("onAdLoaded", "isAdReady", "onAdDisplayed", "onAdImpression", "onAdHidden")
        assertEquals(played + played, host.names())
    }

    @Test
    fun nativeLoadsItsAssetsAndIconFromTheImageHostThenCountsImpressionAndClick() {
        // Inside this block, the image host serves /icon.png, which the adm's icon field names as
        // icon.png.
        withImageHost("pangle.assets", "/icon.png", 48) {
            host.initialize(server)
            host.show(host.load("native", server, emptyMap(), """{"title":"Sunrise Yoga","button":"Book","icon":"icon.png"}""")!!, "native")
        }
        // For this network, prepareForInteraction comes before the impression.
        assertEquals(listOf("onInitialized()", "onNativeAdLoaded(Sunrise Yoga, null)", "prepareForInteraction(true)",
            "onAdImpression()", "onAdClicked()"), host.events)
        // single() also checks that the content view holds exactly one ImageView, and its drawable
        // must be set.
        assertTrue(activity.findViewById<View>(android.R.id.content).imageViews().single().drawable != null)
    }

    @Test
    fun nativeNeedsATitleInAnAdViewAndAssetsInTheAdString() {
        host.initialize(server)
        // In an ad view, a missing title fails as missing assets.
        host.load("native", server, mapOf("cloudx_is_native_in_ad_view" to true), """{"button":"Book"}""")
        host.load("native", server, emptyMap(), """{"button":"Book"}""")
        // Outside an ad view, the same JSON loads with a null title. Markup that is not JSON gets
        // no fill from the network.
        host.load("native", server, emptyMap(), "<b>no assets</b>")
        assertEquals(listOf(
            "onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)",
            "onNativeAdLoaded(null, null)",
            "onAdError(ADAPTER_NO_FILL: [Pangle] code=20001, message=no ad in the ad string)"), host.events.drop(1))
    }

    @Test
    fun loadChecksPlacementAndTheNetworksAnswerAndDestroyDropsALateLoad() {
        host.initialize(server)
        // This bundle has no placement_id, and the error message names the ad unit pangle-ad-unit.
        host.load("banner", Bundle(), emptyMap(), "ad")
        // Empty markup for app_open is refused by the network and reported as BAD_REQUEST.
        host.load("app_open", server, emptyMap(), "")
        // This native ad is destroyed right after load starts.
        host.create("native", server, emptyMap(), "{}", CloudXAdViewSize.standard)!!.run {
            load(CloudXAdapterLoadParams())
            destroy()
        }
        // After 1000 ms of idle time no event has followed the destroyed load, so a late result is
        // dropped.
        host.idle(1000)
        assertEquals(listOf(
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Pangle placement ID is null or empty for ad unit: pangle-ad-unit, null)",
            "onAdError(ADAPTER_BAD_REQUEST: [Pangle] code=40001, message=ad string is empty, null)"), host.events.drop(1))
    }

    @Test
    fun showBeforeALoadIsNotReady() {
        host.initialize(server)
        // create without load leaves the ad unloaded, so show reports isAdReady false for both
        // full-screen formats.
        host.show(host.create("interstitial", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!, "interstitial")
        host.show(host.create("app_open", server, emptyMap(), "ad", CloudXAdViewSize.standard)!!, "app_open")
        assertEquals(listOf("isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: App open ad is not loaded or ready to play, null)"), host.events.drop(1))
    }
}
