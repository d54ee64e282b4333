package com.dalvaria.nativeadmanager

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The native banner, driven through NativeAdBridge as the engine drives it, on a 360dp screen at density 2. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NativeBannerTest : GameFixture() {

    private val ids = listOf("ca-app-pub-4/1", "ca-app-pub-4/2", "ca-app-pub-4/3")

    private fun overlay(): View? = decor.findViewWithTag("NativeBannerOverlay")

    private fun bar(): View = overlay()!!.findViewById(R.id.bn_bar)

    @Test
    fun loadsShowsAtTheBottomAndHides() {
        assertFalse(NativeAdBridge.showBanner(0, 0, 1))
        NativeAdBridge.loadBannerTriple(ids[0], "", "bad", 0, "Game")
        idle(500)
        assertEquals(listOf("${ids[0]}||bad"), sent("OnBannerTierDone"))
        assertEquals(listOf("bad||0|1", "${ids[0]}|AdMob Network|1|"), sent("OnBannerRequest").map { it.split("|").take(4).joinToString("|") })

        assertTrue(NativeAdBridge.showBanner(30, 0, 1))
        idle(100)
        val lp = overlay()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(Gravity.BOTTOM, 30), listOf(lp.gravity, lp.bottomMargin))
        assertEquals(decor.height - 30, overlay()!!.bottom)
        assertEquals(listOf("Ad impression"), sent("OnBannerImpression"))

        NativeAdBridge.hideBanner()
        idle(50)
        assertNull(overlay())
        assertEquals(0, NativeAdBridge.getBannerHeightPx())
        assertEquals(listOf("Pool rỗng"), sent("OnBannerShowFailed"))
        assertEquals(listOf("Ad shown"), sent("OnBannerShown"))
        assertEquals(listOf("Ad closed"), sent("OnBannerClosed"))
    }

    @Test
    fun layoutAndHeightFollowTheScreenWidthHeightDpAndLayout() {
        NativeAdBridge.loadBannerTriple(ids[0], ids[1], ids[2], 0, "Game")
        idle(500)

        // 360dp wide at the 72dp design height is under 520dp: the narrow bar (no media), shrunk to the width.
        NativeAdBridge.showBanner(0, 0, 1)
        idle(100)
        assertNull(bar().findViewById(R.id.ad_media))
        assertEquals(720f, bar().width * bar().scaleX, 1f)
        assertEquals(144f, NativeAdBridge.getBannerHeightPx().toFloat(), 1.5f)

        // 36dp: the bar is laid out twice as wide (720dp, the wide layout) and drawn at half size.
        NativeAdBridge.showBanner(0, 36, 1)
        idle(100)
        assertNotNull(bar().findViewById(R.id.ad_media))
        assertEquals(720f, bar().width * bar().scaleX, 1f)
        assertEquals(72, NativeAdBridge.getBannerHeightPx())

        // The small layout: a 25dp row at the bottom of its view, 16dp above it left for AdChoices.
        NativeAdBridge.showBanner(0, 0, 2)
        idle(100)
        assertEquals(50, NativeAdBridge.getBannerHeightPx())
        assertEquals(listOf(82, 32), listOf(overlay()!!.height, bar().top))
    }
}
