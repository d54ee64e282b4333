/*
 * Runs the Vungle adapters through HostHarness and compares ordered events for metadata, bid
 * tokens with privacy values, initialization, load and show for each format, and native asset and
 * markup failures. newSdkSession clears VungleAds.appId and the Initializer flag, because both
 * live for the whole process. The activity and harness belong to each test instance. The creative
 * ids in load events change with the placement and markup, so assertions on them go through
 * events(), which writes each id as cr.
 */
package io.cloudx.adapter.vungle

import android.app.Activity
import android.os.Bundle
import com.vungle.ads.VungleAds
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
class VungleAdaptersTest {
    /**
     * setup() takes the activity through create, start and resume before the harness uses it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = HostHarness("vungle", activity)
    /**
     * These are the minimal extras with which init and the loads succeed.
     */
    private val ready = extras("appID" to "app-1", "placement_id" to "PL-1")

    /**
     * Each pair is stored as a string. Extras leaves out any key not given, which is how the tests
     * omit placement_id.
     */
    private fun extras(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }

    /** The events, each creative id (made from the placement and the markup) written as "cr". */
    private fun events() = host.events.map { it.replace(Regex("cr-[0-9a-f]+"), "cr") }

    @Before
    fun newSdkSession() {
        // The SDK and the Initializer keep process-wide state: each test starts uninitialized.
        VungleAds.appId = null
        HostHarness.clearFlags(Initializer, "initialized")
    }

    @Test
    fun metadata() {
        host.metadata()
        assertEquals(listOf("metadata(adapter 7.7.9.1, sdk 7.7.9, host 4.2.0 (4002000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE, NATIVE_BANNER, NATIVE_MREC])"), host.events)
    }

    @Test
    fun bidTokenCarriesThePrivacyAndNeedsTheSdk() {
        // Consent and do-not-sell are both set to true before any token request. Before init, the
        // token fails because the SDK is not initialized.
        host.privacy(CloudXPrivacySettings(manualHasUserConsent = true, manualIsDoNotSell = true))
        host.bidExtras("banner", ready)
        host.initialize(ready)
        host.bidExtras("banner", ready)
        // In the token, consent shows as gdpr=true and do-not-sell as ccpa=false.
        assertEquals(listOf("onExtrasProvisionFailed(ADAPTER_INTERNAL_ERROR: Vungle bid token error: SDK not initialized)",
            "onInitialized()",
            "onExtrasProvided({bid_token=app=app-1;integration=cloudx/7.7.9.1;gdpr=true;ccpa=false})"), host.events)
    }

    @Test
    fun initializeNeedsAnAppIdTheSdkTakesAndIsRetried() {
        host.initialize(extras("placement_id" to "PL-1"))
        // A missing app ID fails validation in the adapter. A blank app ID is refused by the SDK
        // itself. A valid app ID succeeds, and repeating the call with it reports onInitialized
        // again.
        host.initialize(extras("appID" to " "))
        host.initialize(ready)
        host.initialize(ready)
        assertEquals(listOf("onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Vungle app ID is null or empty)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: invalid app id)",
            "onInitialized()", "onInitialized()"), host.events)
    }

    @Test
    fun bannerAndMrecLoadShowClickAndEnd() {
        host.initialize(ready)
        // The MREC takes the banner's place on screen, which ends the banner.
        for (format in listOf("banner", "mrec")) host.show(host.load(format, ready, emptyMap(), "<b>Ad</b>")!!, format)
        // The banner loads at 320x50 and the MREC at 300x250. The banner's onAdHidden comes after
        // the MREC loads and before it displays.
        assertEquals(listOf("onInitialized()",
            "onAdLoaded(VungleBannerView 320x50px, {creative_id=cr})", "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)",
            "onAdLoaded(VungleBannerView 300x250px, {creative_id=cr})", "onAdHidden(null)",
            "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)"), events())
    }

    @Test
    fun interstitialPlaysOnce() {
        host.initialize(ready)
        val adapter = host.load("interstitial", ready, emptyMap(), "<b>Ad</b>")!!
        host.show(adapter, "interstitial")
        // The second show finds isAdReady false and fails with the SDK's not-ready code.
        host.show(adapter, "interstitial")
        assertEquals(listOf("onInitialized()", "onAdLoaded({creative_id=cr})",
            "isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdHidden(null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: [Vungle] code=210, message=ad is not ready to play, null)"), events())
    }

    @Test
    fun appOpenPlaysThroughTheInterstitial() {
        host.initialize(ready)
        // App open gives the same sequence as the interstitial.
        host.show(host.load("app_open", ready, emptyMap(), "<b>Ad</b>")!!, "app_open")
        assertEquals(listOf("onInitialized()", "onAdLoaded({creative_id=cr})",
            "isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdHidden(null)"), events())
    }

    @Test
    fun rewardedRewardsOnceBeforeHidden() {
        host.initialize(ready)
        // The reward arrives once, after the impression and before onAdHidden.
        host.show(host.load("rewarded", ready, emptyMap(), "<b>Ad</b>")!!, "rewarded")
        assertEquals(listOf("onInitialized()", "onAdLoaded({creative_id=cr})", "isAdReady(true)", "onAdDisplayed(null)",
            "onAdImpression(null)", "onUserRewarded(CloudXReward(label=coins, amount=10))", "onAdHidden(null)"), events())
    }

    @Test
    fun nativeLoadsItsAssetsThenImpressionAndClick() {
        host.initialize(ready)
        // The native title from the JSON markup appears in the loaded event, along with the
        // normalized creative id.
        host.show(host.load("native", ready, emptyMap(), """{"title":"Trail Maps","cta":"Get it"}""")!!, "native")
        assertEquals(listOf("onInitialized()", "onNativeAdLoaded(Trail Maps, {creative_id=cr})", "onAdImpression()",
            "prepareForInteraction(true)", "onAdClicked()"), events())
    }

    @Test
    fun nativeNeedsATitleAndWellFormedAssets() {
        host.initialize(ready)
        host.load("native", ready, emptyMap(), """{"cta":"Get it"}""")
        host.load("native", ready, emptyMap(), "<b>Ad</b>")
        assertEquals("onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)", host.events[1])
        // Markup that is not JSON fails as missing assets with the SDK's code. Only the text
        // before the first comma is compared.
        assertEquals("ADAPTER_MISSING_NATIVE_AD_ASSETS: [Vungle] code=600", host.events[2].substringAfter('(').substringBefore(','))
    }

    @Test
    fun emptyMarkupFails() {
        host.initialize(ready)
        // Empty markup reaches the SDK and is reported as no fill.
        host.load("banner", ready, emptyMap(), "")
        assertEquals("onAdError(ADAPTER_NO_FILL: [Vungle] code=10001, message=no ad in the markup, null)", host.events.last())
    }

    @Test
    fun loadsNeedTheSdkAndAPlacementAndAShowNeedsALoad() {
        // A load before init fails with the SDK's not-initialized code.
        host.load("interstitial", ready, emptyMap(), "<b>Ad</b>")
        host.initialize(ready)
        host.load("native", extras("appID" to "app-1"), emptyMap(), "{}")
        // create without load leaves the rewarded ad unloaded, so show reports not ready.
        host.show(host.create("rewarded", ready, emptyMap(), "<b>Ad</b>", CloudXAdViewSize.standard)!!, "rewarded")
        assertEquals(listOf("onAdError(ADAPTER_NOT_INITIALIZED: [Vungle] code=6, message=SDK not initialized, null)", "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Vungle placement ID is null or empty)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded ad is not loaded or ready to play, null)"), host.events)
    }
}
