/*
 * Runs the Moloco adapters through HostHarness and compares the full ordered event list after each
 * scenario. The scenarios cover metadata, bid tokens with privacy values, initialization, load and
 * show for each format, and the metrics backlog that initialization prunes. The backlog is a
 * SQLite database in the app's database directory. backlog() reads it, and one test drops its
 * table to force a pruning failure. newSdkSession clears the SDK's static app key and context
 * before each test, so every test starts uninitialized. host.events is read directly, so each
 * assertion covers every event since the test began.
 */
package io.cloudx.adapter.moloco

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import com.moloco.sdk.publisher.Moloco
import io.cloudx.HostHarness
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MolocoAdaptersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = HostHarness("moloco", activity)
    /**
     * These are the minimal extras with which init and the loads succeed. Each test instance
     * builds its own bundle.
     */
    private val ready = extras("appKey" to "app-1", "placement_id" to "pl-1")

    /**
     * A Boolean is stored with putBoolean, and any other value with putString of its toString().
     * Tests can mix flags and text ids in one call this way.
     */
    private fun extras(vararg pairs: Pair<String, Any>) = Bundle().apply {
        pairs.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, v.toString()) }
    }

    /** The metrics backlog on the device, oldest first, as "id:event". */
    private fun backlog() = SQLiteDatabase.openDatabase(activity.getDatabasePath("moloco_metrics_backlog.db").path, null, 0).use { db ->
        db.rawQuery("SELECT id, event FROM metrics ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) "${c.getLong(0)}:${c.getString(1)}" else null }.toList()
        }
    }

    @Before
    fun newSdkSession() {
        // The SDK keeps these as static session state. Clearing both makes any init from an
        // earlier test invisible.
        Moloco.appKey = null
        Moloco.appContext = null
    }

    @Test
    fun metadata() {
        host.metadata()
        // The list has seven formats, with no APP_OPEN for this network.
        assertEquals(listOf("metadata(adapter 4.13.0.2, sdk 4.13.0, host 4.2.0 (4002000), api 1, " +
            "[BANNER, MREC, INTERSTITIAL, REWARDED, NATIVE, NATIVE_BANNER, NATIVE_MREC])"), host.events)
    }

    @Test
    fun bidTokenCarriesThePrivacyAndNeedsTheSdk() {
        // The privacy settings are set before any token request. Before init, the token request
        // fails as an internal signal-collection error, not as NOT_INITIALIZED. After init, the
        // token carries consent=true and doNotSell=false.
        host.privacy(CloudXPrivacySettings(true, false))
        host.bidExtras("banner", ready)
        host.initialize(ready)
        host.bidExtras("banner", ready)
        assertEquals(listOf(
            "onExtrasProvisionFailed(ADAPTER_INTERNAL_ERROR: Moloco bid token error: signal collection failed)",
            "onInitialized()",
            "onExtrasProvided({bid_token=app=app-1;mediator=CloudX;consent=true;doNotSell=false})"), host.events)
    }

    @Test
    fun initializeNeedsAnAppKeyTheSdkTakes() {
        // A missing app key fails validation in the adapter. A blank key passes that check and is
        // refused by the SDK itself. A valid key succeeds, and repeating the call with it also
        // reports onInitialized.
        host.initialize(extras("placement_id" to "pl-1"))
        host.initialize(extras("appKey" to " "))
        host.initialize(ready)
        host.initialize(ready)
        assertEquals(listOf(
            "onInitializationFailed(ADAPTER_INVALID_SERVER_EXTRAS: Moloco app key is null or empty)",
            "onInitializationFailed(ADAPTER_INITIALIZATION_ERROR: Moloco SDK failed to initialize: app key is blank)",
            "onInitialized()", "onInitialized()"), host.events)
    }

    @Test
    fun initializeFirstTrimsTheOldestMetricsToTheLimit() {
        // Three token requests before init leave three backlog rows, with ids 1 to 3.
        repeat(3) { host.bidExtras("banner", ready) }
        // With a limit of 1, pruning runs before init adds its own row. The 3 rows lose 2, which
        // leaves id 3, and init then writes row 4 as sdk_init. That gives the two-row list checked
        // below.
        host.initialize(extras("appKey" to "app-1", "metricsBacklogMaxRows" to "1"))
        assertEquals("onInitialized()", host.events.last())
        // The pruning counts are checked through the log under the CloudX-moloco tag. Only the
        // start of the message is compared.
        assertTrue(ShadowLog.getLogsForTag("CloudX-moloco").any { it.msg.startsWith("Pruned Moloco metrics backlog: rowsBefore=3, rowsDeleted=2,") })
        assertEquals(listOf("3:bid_token", "4:sdk_init"), backlog())
    }

    @Test
    fun prunerSkipsNoBacklogKeepsOneWithinTheLimitAndReportsAFailure() {
        val pruner = MolocoMetricsBacklogPruner
        // With no backlog database yet, the pruner returns Skipped.
        assertTrue(pruner.prune(activity, 1) is PruneResult.Skipped)
        repeat(2) { host.bidExtras("banner", ready) }
        // Two rows with a limit of 2 are within the limit. The result is NotNeeded, and it reports
        // rowCount 2.
        assertEquals(2L, (pruner.prune(activity, 2) as PruneResult.NotNeeded).rowCount)
        // Dropping the metrics table makes the next prune fail. The Failed result reports 0 rows
        // deleted.
        SQLiteDatabase.openDatabase(activity.getDatabasePath("moloco_metrics_backlog.db").path, null, 0).use { it.execSQL("DROP TABLE metrics") }
        assertEquals(0L, (pruner.prune(activity, 1) as PruneResult.Failed).rowsDeleted)
    }

    @Test
    fun backlogLimitIsAPositiveRowCountCappedAt100000() {
        // The value is stored under the limit key with the Bundle type that matches its Kotlin
        // type, then read back through the parser under test.
        fun limit(value: Any) = Bundle().apply {
            when (value) {
                is String -> putString("metricsBacklogMaxRows", value)
                is Boolean -> putBoolean("metricsBacklogMaxRows", value)
                else -> putDouble("metricsBacklogMaxRows", (value as Number).toDouble())
            }
        }.getMolocoMetricsBacklogMaxRows()
        // 250000 is capped to 100000. " 12.7 " is trimmed and cut down to 12. 0.5 and -3 give
        // null, as do a boolean and non-numeric text, so only a positive count survives.
        assertEquals(100000, limit("250000"))
        assertEquals(12, limit(" 12.7 "))
        assertNull(limit(0.5))
        assertNull(limit(-3))
        assertNull(limit(true))
        assertNull(limit("many"))
    }

    @Test
    fun bannerAndMrecLoadShowClickAndHide() {
        host.initialize(ready)
        // The MREC takes the banner's place on screen, which hides the banner.
        for (format in listOf("banner", "mrec")) host.show(host.load(format, ready, emptyMap(), "<b>Ad</b>")!!, format)
        // The banner loads at 320x50 and the MREC at 300x250. The banner's onAdHidden comes after
        // the MREC loads and before the MREC displays.
        assertEquals(listOf("onInitialized()",
            "onAdLoaded(Banner 320x50px, null)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)",
            "onAdLoaded(Banner 300x250px, null)", "onAdHidden(null)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdClicked(null)"),
            host.events)
    }

    @Test
    fun interstitialPlaysOnce() {
        host.initialize(ready)
        val adapter = host.load("interstitial", ready, emptyMap(), "<b>Ad</b>")!!
        host.show(adapter, "interstitial")
        // The second show finds isAdReady false and fails with AD_NOT_READY, so one play uses up
        // the interstitial.
        host.show(adapter, "interstitial")
        assertEquals(listOf("onInitialized()", "onAdLoaded(null)",
            "isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)", "onAdHidden(null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Interstitial ad is not loaded or ready to play, null)"), host.events)
    }

    @Test
    fun rewardedRewardsOnceBeforeHidden() {
        host.initialize(ready)
        // The reward arrives exactly once, after the impression and before onAdHidden.
        host.show(host.load("rewarded", ready, emptyMap(), "<b>Ad</b>")!!, "rewarded")
        assertEquals(listOf("onInitialized()", "onAdLoaded(null)", "isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)",
            "onUserRewarded(CloudXReward(label=coins, amount=10))", "onAdHidden(null)"), host.events)
    }

    @Test
    fun nativeLoadsItsAssetsThenImpressionAndClick() {
        host.initialize(ready)
        // Native markup is JSON, and its title appears in the loaded event. Here the impression
        // comes before prepareForInteraction.
        host.show(host.load("native", ready, emptyMap(), """{"title":"Garden Planner","cta":"Install"}""")!!, "native")
        assertEquals(listOf("onInitialized()", "onNativeAdLoaded(Garden Planner, null)", "onAdImpression()",
            "prepareForInteraction(true)", "onAdClicked()"), host.events)
    }

    @Test
    fun nativeNeedsATitleAndWellFormedAssets() {
        host.initialize(ready)
        // JSON without a title fails as missing native assets.
        host.load("native", ready, emptyMap(), """{"cta":"Install"}""")
        host.load("native", ready, emptyMap(), "<b>Ad</b>")
        assertEquals("onAdError(ADAPTER_MISSING_NATIVE_AD_ASSETS: Native ad response is missing required assets)", host.events[1])
        // Markup that is not JSON is reported as a bid parse error under INVALID_LOAD_STATE. Only
        // the prefix is compared, so the rest of the message can vary.
        assertTrue(host.events[2].startsWith("onAdError(ADAPTER_INVALID_LOAD_STATE: [Moloco] type=AD_BID_PARSE_ERROR"))
    }

    @Test
    fun emptyMarkupFails() {
        host.initialize(ready)
        // Empty markup reaches the SDK and comes back as no fill, with the SDK's type, code and
        // message.
        host.load("banner", ready, emptyMap(), "")
        assertEquals("onAdError(ADAPTER_NO_FILL: [Moloco] type=AD_LOAD_FAILED, code=2000, message=no ad in the bid response, null)",
            host.events.last())
    }

    @Test
    fun loadsNeedTheSdkAndAPlacementAndAShowNeedsALoad() {
        // A load before init fails at once, without the placement_id being checked.
        host.load("native", ready, emptyMap(), "{}")
        host.initialize(ready)
        // These extras have no placement_id, so the load fails validation even after a successful
        // init.
        host.load("mrec", extras("appKey" to "app-1"), emptyMap(), "<b>Ad</b>")
        // create builds an adapter without loading it. Showing that adapter reports not ready.
        host.show(host.create("rewarded", ready, emptyMap(), "<b>Ad</b>", CloudXAdViewSize.standard)!!, "rewarded")
        assertEquals(listOf("onAdError(ADAPTER_NOT_INITIALIZED: Moloco SDK not initialized)", "onInitialized()",
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Moloco placement ID is null or empty, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded ad is not loaded or ready to play, null)"), host.events)
    }
}
