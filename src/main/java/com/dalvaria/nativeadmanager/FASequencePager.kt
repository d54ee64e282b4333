package com.dalvaria.nativeadmanager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Swipe pager of the FA sequence and the split strip: full-size pages, one visible at a time,
 * swiped horizontally, or vertically when [vertical] is set. With [loop] the last page is followed
 * by the first. Pages keep their identity (no recycling), and taps reach their views: a touch is
 * taken over only once it has moved past the touch slop.
 */
internal class FASequencePager(
    context: Context,
    private val vertical: Boolean,
    private val loop: Boolean = false
) : FrameLayout(context) {

    interface Listener {
        fun onDragStart()
        fun onPageSettled(index: Int)
    }

    private val pages = mutableListOf<View>()
    private var current = 0
    private var listener: Listener? = null
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downAt = 0f
    private var dragging = false
    private var anim: ValueAnimator? = null

    fun addPage(page: View) {
        pages.add(page)
        page.visibility = if (pages.size == 1) View.VISIBLE else View.INVISIBLE
        addView(page)
    }

    fun pageAt(index: Int): View = pages[index]

    fun setListener(l: Listener?) { listener = l }

    /** Moves to the following page; false when there is none (last page without [loop]). */
    fun next(): Boolean {
        anim?.end()
        if (neighbour(1) < 0) return false
        settle(0f, 1, true)
        return true
    }

    private fun size() = (if (vertical) height else width).toFloat()

    private fun axis(ev: MotionEvent) = if (vertical) ev.y else ev.x

    private fun neighbour(step: Int): Int {
        val n = current + step
        return when {
            n in pages.indices -> n
            loop && pages.size > 1 -> (n + pages.size) % pages.size
            else -> -1
        }
    }

    // Places the current page at offset and, for dir = 1 or -1, the following or previous page
    // beside it; the other pages are hidden.
    private fun place(offset: Float, dir: Int) {
        val nb = if (dir != 0) neighbour(dir) else -1
        pages.forEachIndexed { i, p ->
            val pos = when (i) { current -> offset; nb -> offset + dir * size(); else -> null }
            p.visibility = if (pos == null) View.INVISIBLE else View.VISIBLE
            if (vertical) p.translationY = pos ?: 0f else p.translationX = pos ?: 0f
        }
    }

    private fun settle(from: Float, dir: Int, move: Boolean) {
        val target = if (move) neighbour(dir) else current
        anim = ValueAnimator.ofFloat(from, if (move) -dir * size() else 0f).apply {
            duration = 250
            addUpdateListener { place(it.animatedValue as Float, dir) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    anim = null
                    current = target
                    place(0f, 0)
                    listener?.onPageSettled(current)
                }
            })
            start()
        }
    }

    private fun startDrag() {
        dragging = true
        anim?.end()
        parent?.requestDisallowInterceptTouchEvent(true)
        listener?.onDragStart()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downAt = axis(ev); dragging = false }
            MotionEvent.ACTION_MOVE -> if (!dragging && abs(axis(ev) - downAt) > slop) startDrag()
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val d = axis(ev) - downAt
        val dir = if (d < 0) 1 else -1
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downAt = axis(ev)
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(d) > slop) startDrag()
                if (dragging) place(if (neighbour(dir) < 0) d / 3 else d, dir)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // A swipe past a quarter of the page turns it; a shorter one springs back.
                settle(if (neighbour(dir) < 0) d / 3 else d, dir, abs(d) > size() / 4 && neighbour(dir) >= 0)
            }
        }
        return true
    }
}
