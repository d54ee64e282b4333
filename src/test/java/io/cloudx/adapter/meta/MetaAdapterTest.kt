/*
 * Drives the meta adapter through HostHarness with no SDK reset and no initialize call, checking
 * the rewarded path, its load and show checks, and that a destroyed ad stays silent.
 */
package io.cloudx.adapter.meta

import android.app.Activity
import android.os.Bundle
import io.cloudx.HostHarness
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each meta job through the host's path (found by name, driven as the host does), and the checks the adapter makes. */
@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest {
    private lateinit var host: HostHarness
    private val placement = "123456789012345_987654321098765"
    private val server = Bundle().apply { putString("placement_id", placement) }

    @Before
    fun setUp() {
        host = HostHarness("meta", Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @Test
    fun metadata() {
        host.metadata()
        // No format list is declared, so metadata prints null for it.
        assertEquals(listOf("metadata(adapter 6.20.0.0, sdk 6.20.0, host 4.0.0 (4000000), api 1, null)"), host.events)
    }

    @Test
    fun rewardedLoadsShowsRewardsAndHidesOnce() {
        host.run(mapOf("format" to "rewarded", "server.placement_id" to placement, "adm" to "{\"bid_id\":\"4128\"}"))
        // drop(4) skips the events before the load, so the list starts at onAdLoaded. The reward
        // comes once, before onAdHidden.
        assertEquals(listOf("onAdLoaded(null)", "isAdReady(true)", "onAdDisplayed(null)", "onAdImpression(null)",
            "onUserRewarded(CloudXReward(label=coins, amount=10))", "onAdHidden(null)"), host.events.drop(4))
    }

    @Test
    fun emptyMarkupFailsWithTheSdksError() {
        host.load("rewarded", server, emptyMap(), "")
        // The SDK's own no-fill code and message, naming the placement, reach the host unchanged.
        assertEquals(listOf("onAdError(ADAPTER_NO_FILL: [Meta] code=1001 No fill for placement $placement, null)"), host.events)
    }

    @Test
    fun loadNeedsAPlacementAndShowALoadedValidAd() {
        host.load("rewarded", Bundle(), emptyMap(), "bid")
        host.show(host.create("rewarded", server, emptyMap(), "bid", CloudXAdViewSize.standard)!!, "rewarded")
        val expiring = host.load("rewarded", server, emptyMap(), "bid")!!
        // Sixty-one minutes of idle make the loaded ad report isAdReady false and
        // ADAPTER_AD_EXPIRED.
        host.idle(61 * 60 * 1000L)
        host.show(expiring, "rewarded")
        assertEquals(listOf(
            "onAdError(ADAPTER_INVALID_SERVER_EXTRAS: Meta placement ID is null or empty, null)",
            "isAdReady(false)", "onAdError(ADAPTER_AD_NOT_READY: Rewarded ad is not loaded, null)",
            "onAdLoaded(null)", "isAdReady(false)", "onAdError(ADAPTER_AD_EXPIRED: Rewarded ad is invalidated, null)"), host.events)
    }

    @Test
    fun destroyDropsALateLoad() {
        host.create("rewarded", server, emptyMap(), "bid", CloudXAdViewSize.standard)!!.run {
            load(CloudXAdapterLoadParams())
            destroy()
        }
        host.idle(1000)
        // Nothing was initialized here, so even after a second of idle the event list must stay
        // empty.
        assertEquals(emptyList<String>(), host.events)
    }
}
