/*
 * Tests the immersive overlay end to end through NativeAdBridge, checking the overlay view found
 * by tag in the decor view and the messages recorded for the game. The first test loads a triple
 * that has one failing id, then shows, moves and hides the overlay. The second writes an alpha
 * mask PNG to a temp file and reads drawn pixels to check that the mask clips the media. It then
 * checks that a mask path that cannot be read leaves the media view without a wrapper. Each step
 * runs the loopers with idle so that posted work settles before the asserts.
 */
package com.dalvaria.nativeadmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The immersive overlay, driven through NativeAdBridge as the engine drives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImmersiveAdTest : GameFixture() {

    /**
     * Ad unit ids for the tiers; with "bad" as another tier, the first test gets one failing
     * request and one that loads.
     */
    private val a = "ca-app-pub-3/1"
    private val b = "ca-app-pub-3/2"

    /**
     * The container is placed at x 20, y 40 with size 200x100, and the element rects are fractions
     * of it, so both elements fill the whole container.
     */
    private fun layout(mask: String) = """{"container":{"x":20,"y":40,"w":200,"h":100},"elements":[
        {"type":"bg","rect":{"x":0,"y":0,"w":1,"h":1}},
        {"type":"media","rect":{"x":0,"y":0,"w":1,"h":1},"maskImage":"$mask"}]}"""

    private fun overlay(): View? = decor.findViewWithTag("ImmersiveAdOverlay")

    @Test
    fun loadsShowsMovesAndHidesTheOverlay() {
        // Nothing has loaded yet, so this returns false and sends the one show-failed message
        // asserted at the end.
        assertFalse(NativeAdBridge.showImmersive(layout("")))
        // The recorded requests show "bad" tried before a; the tier-done message lists the three
        // arguments in call order, joined by '|'.
        NativeAdBridge.loadImmersiveTriple(a, "", "bad", 0, "Game")
        idle(500)
        assertEquals(listOf("$a||bad"), sent("OnImmersiveTierDone"))
        assertEquals(listOf("bad||0|1", "$a|AdMob Network|1|"), sent("OnImmersiveRequest").map { it.split("|").take(4).joinToString("|") })
        assertEquals(1, NativeAdBridge.getImmersiveCount())

        assertTrue(NativeAdBridge.showImmersive(layout("")))
        idle(100)
        // The four numbers go straight into the left margin, top margin, width and height, as the
        // next asserts check.
        NativeAdBridge.moveImmersive(30, 300, 100, 50)
        idle(100)
        val lp = overlay()!!.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(30, 300, 100, 50), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertEquals(listOf("Ad impression"), sent("OnImmersiveImpression"))

        NativeAdBridge.hideImmersive()
        idle(50)
        assertNull(overlay())
        assertEquals(listOf("Pool rỗng"), sent("OnImmersiveShowFailed"))
        assertEquals(listOf("Ad shown"), sent("OnImmersiveShown"))
        assertEquals(listOf("Ad closed"), sent("OnImmersiveClosed"))
    }

    @Test
    fun maskClipsTheMediaAndAnUnreadableMaskLeavesItBare() {
        // An alpha mask: clear, with an opaque middle.
        val bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Only the 4x4 middle of the 8x8 mask is opaque; every pixel outside it stays clear.
        for (x in 2..5) for (y in 2..5) bmp.setPixel(x, y, Color.BLACK)
        // The file is deleted when the JVM exits; its path goes into the layout's maskImage.
        val mask = File.createTempFile("mask", ".png").apply { deleteOnExit() }
        mask.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        NativeAdBridge.loadImmersiveTriple(a, b, "", 0, "Game")
        idle(500)

        NativeAdBridge.showImmersive(layout(mask.path))
        idle(100)
        // The shot matches the 200x100 container; (5,95) lies near a corner where the mask is
        // clear, and (100,50) lies at the centre under the opaque square.
        val shot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        overlay()!!.draw(Canvas(shot))
        // Outside the mask the white background shows; inside it, the media.
        assertEquals(Color.WHITE, shot.getPixel(5, 95))
        assertNotEquals(Color.WHITE, shot.getPixel(100, 50))
        // With a readable mask, the media view is wrapped in a NativeMaskedFrameLayout.
        assertTrue(((overlay() as ViewGroup).getChildAt(0) as NativeAdView).mediaView.parent is NativeMaskedFrameLayout)

        // Showing again with a missing file leaves the media view as a direct child of the
        // NativeAdView.
        NativeAdBridge.showImmersive(layout("/no/such/mask.png"))
        idle(100)
        val adView = (overlay() as ViewGroup).getChildAt(0) as NativeAdView
        assertEquals(adView, adView.mediaView.parent)
    }
}
