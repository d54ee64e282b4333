package com.dalvaria.nativeadmanager

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * Lets [ms] of clock time pass on the main looper, in steps of 50 ms. At each step the work the
 * loaders post to their build threads and back to main runs until nothing is left, so tests don't
 * depend on how fast those threads are scheduled.
 */
fun idleLoopers(ms: Long) {
    val main = Looper.getMainLooper()
    var left = ms
    do {
        var rounds = 0
        do {
            ShadowLooper.getAllLoopers().filter { it !== main }.forEach { shadowOf(it).idle() }
            shadowOf(main).idle()
        } while (++rounds < 50 && ShadowLooper.getAllLoopers().any { !shadowOf(it).isIdle })
        if (left > 0) shadowOf(main).idleFor(Duration.ofMillis(minOf(left, 50L)))
        left -= 50
    } while (left > -50)
}
