// Stand-in for the Mintegral network SDK (can't be had here): the SDK singleton, ids, reward info, and how a bid ad loads and plays.
package com.mbridge.msdk.out

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.system.MBridgeSDKImpl

object MBridgeSDKFactory {
    private val sdk = MBridgeSDKImpl()

    @JvmStatic fun getMBridgeSDK(): MBridgeSDKImpl = sdk
}

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMessage: String?)
}

data class MBridgeIds(val placementId: String?, val unitId: String?)

data class RewardInfo(val isCompleteView: Boolean)

/** An ad made from a bid's markup; the markup also says what the viewer does: taps it ("click"), leaves early ("skip"). */
internal class BidAd(val ids: MBridgeIds, val markup: String) {
    val creativeId = "${ids.unitId}_${Integer.toHexString(markup.hashCode())}"
    val clicked = markup.contains("click")
    val skipped = markup.contains("skip")
    @Volatile var shown = false
}

internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** Answers a bid load once, on the main looper: the ad made from the markup, or why there is none. */
internal fun loadBid(ids: MBridgeIds, markup: String?, loaded: (BidAd) -> Unit, failed: (String) -> Unit) = onMain {
    if (MBridgeConstans.DEBUG) Log.d("MBridge", "load $ids from bid: $markup")
    when {
        MBridgeSDKFactory.getMBridgeSDK().getStatus() != MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED -> failed("init error")
        markup.isNullOrBlank() -> failed("no ads available")
        else -> loaded(BidAd(ids, markup))
    }
}

/** Shows a loaded full-screen ad once, on the main looper: shown, the viewer's tap, the video's end unless skipped, closed. */
internal fun play(
    activity: Activity, ad: BidAd?, failed: (String) -> Unit,
    shown: () -> Unit, clicked: () -> Unit, completed: () -> Unit, closed: (RewardInfo) -> Unit,
) {
    if (ad == null || ad.shown) return onMain { failed("no ads available can show") }
    ad.shown = true
    onMain {
        if (activity.isFinishing) return@onMain failed("activity is finishing")
        shown()
        if (ad.clicked) clicked()
        if (!ad.skipped) completed()
        closed(RewardInfo(!ad.skipped))
    }
}

/** The creative: the markup drawn as HTML. */
internal fun creative(context: Context, markup: String) = TextView(context).apply {
    text = Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT)
    gravity = Gravity.CENTER
    setTextColor(Color.BLACK)
    setBackgroundColor(Color.rgb(200, 230, 255))
}
