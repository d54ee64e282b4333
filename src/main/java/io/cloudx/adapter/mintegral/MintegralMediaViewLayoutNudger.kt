/*
 * Keeps a Mintegral media view's children re-laying out at a fixed interval while the view is
 * attached. It stops when the video starts, when stop is called or when maxPulses runs out. start
 * registers the nudger as an attach listener and arms it at once if the view is already attached.
 * Each attach resets the budget and the started flag, while a detach only cancels the pending
 * pulse. schedule and cancel default to postDelayed and removeCallbacks on the media view, so
 * pulses run on its message queue.
 */
package io.cloudx.adapter.mintegral

import android.view.View
import android.view.ViewGroup
import io.cloudx.sdk.CloudXLogger

/**
 * While the media view is attached, repeatedly requests layout on its children
 * until the video starts, the nudger is stopped, or the pulse budget runs out.
 */
internal class MintegralMediaViewLayoutNudger(
    private val mediaView: ViewGroup,
    private val logger: CloudXLogger,
    private val intervalMillis: Long = DEFAULT_INTERVAL_MILLIS,
    private val maxPulses: Int = DEFAULT_MAX_PULSES,
    private val schedule: (Runnable, Long) -> Unit = { runnable, delayMillis ->
        mediaView.postDelayed(runnable, delayMillis)
    },
    private val cancel: (Runnable) -> Unit = { runnable ->
        mediaView.removeCallbacks(runnable)
    }
) : View.OnAttachStateChangeListener {

    private var pulsesLeft = 0
    private var stopped = false
    private var videoStarted = false

    private val pulse = object : Runnable {
        override fun run() {
            // Every state change is re-checked here because a pulse may already be queued when a
            // flag changes or the view detaches.
            if (stopped || videoStarted || !mediaView.isAttachedToWindow || pulsesLeft <= 0) {
                return
            }

            // The budget is spent before the work, so with the defaults 20 pulses run: the first
            // at 0 ms, then one every 500 ms, the last at about 9500 ms.
            pulsesLeft--
            for (index in 0 until mediaView.childCount) {
                mediaView.getChildAt(index)?.requestLayout()
            }

            if (pulsesLeft > 0) {
                schedule(this, intervalMillis)
            } else {
                // Only the final pulse reaches this branch, so the warning is logged once per
                // attach.
                logger.w("Mintegral media view video did not start after $maxPulses layout requests")
            }
        }
    }

    fun start() {
        mediaView.addOnAttachStateChangeListener(this)
        if (mediaView.isAttachedToWindow) {
            onViewAttachedToWindow(mediaView)
        }
    }

    fun onVideoStarted() {
        videoStarted = true
        cancel(pulse)
    }

    fun stop() {
        stopped = true
        cancel(pulse)
        mediaView.removeOnAttachStateChangeListener(this)
    }

    override fun onViewAttachedToWindow(v: View) {
        if (stopped) {
            return
        }

        // A reattached view is nudged again even if its video had started earlier.
        videoStarted = false
        pulsesLeft = maxPulses
        // Cancelling first keeps a repeated attach from running two pulse chains side by side.
        cancel(pulse)
        schedule(pulse, 0L)
    }

    override fun onViewDetachedFromWindow(v: View) {
        // pulsesLeft is left as it is, but the next attach resets it anyway.
        cancel(pulse)
    }

    private companion object {
        const val DEFAULT_INTERVAL_MILLIS = 500L
        const val DEFAULT_MAX_PULSES = 20
    }
}
