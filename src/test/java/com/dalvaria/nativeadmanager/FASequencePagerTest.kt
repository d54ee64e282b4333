/*
 * Builds a three-button FASequencePager in a real Robolectric activity and drives it with next()
 * calls and synthetic touch sequences. A listener records drag starts and settled page indexes
 * into events, and button clicks count into taps. Each test then compares the recorded order with
 * what the paging should produce.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** FASequencePager's paging: next, loop, swipes past and short of a quarter page, taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h600dp")
class FASequencePagerTest {

    /**
     * Drag starts are recorded as "drag" and settled pages as their index, in arrival order.
     */
    private val events = mutableListOf<String>()
    private var taps = 0

    private fun pager(loop: Boolean = false): FASequencePager {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val p = FASequencePager(activity, false, loop)
        repeat(3) { p.addPage(Button(activity).apply { setOnClickListener { taps++ } }) }
        activity.setContentView(p)
        p.setListener(object : FASequencePager.Listener {
            override fun onDragStart() { events += "drag" }
            override fun onPageSettled(index: Int) { events += "$index" }
        })
        // Lets layout and the first settle run before the test begins.
        idle()
        return p
    }

    /**
     * Each call runs 400 ms of main-looper time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * The first x is sent as DOWN, the last as UP and the rest as MOVE, 10 ms apart at a fixed y
     * of 300. Two equal xs therefore make a tap.
     */
    private fun swipe(p: FASequencePager, vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, 300f, 0))
        }
        idle()
    }

    @Test
    fun nextStopsAtTheLastPageUnlessItLoops() {
        val p = pager()
        assertTrue(p.next()); idle()
        assertTrue(p.next()); idle()
        // A failed next() on the last page records no settle.
        assertFalse(p.next())
        assertEquals(listOf("1", "2"), events)
        assertEquals(View.VISIBLE, p.pageAt(2).visibility)
        assertEquals(View.INVISIBLE, p.pageAt(0).visibility)

        val l = pager(loop = true)
        events.clear()
        // With looping, the third next() wraps from page 2 back to page 0.
        repeat(3) { assertTrue(l.next()); idle() }
        assertEquals(listOf("1", "2", "0"), events)
    }

    @Test
    fun swipesTurnPastAQuarterSpringBackShortOfItAndTapsReachThePage() {
        val p = pager()
        // Moving from 300 to 150 drags 150 to the left, past a quarter of the 400 dp page, and
        // turns to page 1.
        swipe(p, 300f, 250f, 150f, 150f)
        // A move from 100 to 180 is 80 back, short of a quarter, so page 1 settles again.
        swipe(p, 100f, 150f, 180f, 180f)
        // A move from 100 to 250 is 150 back, which returns to page 0.
        swipe(p, 100f, 250f, 250f)
        // before the first page there is none: the page springs back
        swipe(p, 100f, 300f, 300f)
        // A DOWN and UP at the same point records no drag and reaches the button as a click.
        swipe(p, 200f, 200f)
        assertEquals(listOf("drag", "1", "drag", "1", "drag", "0", "drag", "0"), events)
        assertEquals(1, taps)
    }
}
