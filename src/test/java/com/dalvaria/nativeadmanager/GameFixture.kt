package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

/**
 * What each test of the plug-in starts from: a game activity as the engine's current activity, the
 * SDK marked ready, no message sent yet; and after it, everything the test set up torn down.
 */
abstract class GameFixture {

    lateinit var game: ActivityController<Activity>
    val decor get() = game.get().window.decorView as ViewGroup

    @Before
    fun startGame() {
        game = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = game.get()
        NativeAdBridge.markSdkReady()
        UnityPlayer.messages.clear()
        // the FA load queue spaces its starts by the clock, which starts again with each test
        NativeFAManager::class.java.getDeclaredField("lastQueueStartAt").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun endGame() {
        NativeAdBridge.hideInterstitial()
        NativeAdBridge.disarmChainCover()
        NativeAdBridge.setNativeActiveIds("")
        NativeAdBridge.destroy()
        NativeAdBridge.setReloadFailLimit(0, 0f)
        NativeAdBridge.resetReloadFails()
        System.clearProperty("gma.mediation")
        idle(100)
    }

    fun idle(ms: Long) = idleLoopers(ms)

    /** The messages sent to the game's [method], in order. */
    fun sent(method: String): List<String> = synchronized(UnityPlayer.messages) {
        UnityPlayer.messages.filter { it[1] == method }.map { it[2] }
    }
}
