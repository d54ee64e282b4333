// Stand-in for the Pangle SDK (can't be had here): banner sizes, requests and the banner drawn from the ad string.
package com.bytedance.sdk.openadsdk.api.banner

import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.PAGLoadCallback
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.serve

class PAGBannerSize(val width: Int, val height: Int) {
    override fun toString() = "${width}x$height"

    companion object {
        @JvmField val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
        @JvmField val BANNER_W_300_H_250 = PAGBannerSize(300, 250)
    }
}

class PAGBannerRequest(internal val size: PAGBannerSize) : PAGRequest()

interface PAGBannerAdLoadListener : PAGLoadCallback<PAGBannerAd>

interface PAGBannerAdInteractionListener : PAGAdInteractionCallback

/** The ad string drawn as HTML at the requested size: on screen it is showed once, a tap a click. */
class PAGBannerAd private constructor(request: PAGBannerRequest, adString: String) {
    private var listener: PAGAdInteractionCallback? = null

    /**
     * This stub draws the ad string as HTML-styled text in a TextView, reports it showed on first
     * attach and reports a tap as a click without opening any page, unlike Pangle's SDK, which
     * renders the creative and opens its landing page.
     */
    var bannerView: View? = TextView(PAGSdk.context).apply {
        val density = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((request.size.width * density).toInt(), (request.size.height * density).toInt())
        text = Html.fromHtml(adString, Html.FROM_HTML_MODE_COMPACT)
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(220, 245, 220))
        setOnClickListener { listener?.onAdClicked() }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                listener?.onAdShowed()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
        private set

    fun setAdInteractionListener(listener: PAGBannerAdInteractionListener?) {
        this.listener = listener
    }

    fun destroy() {
        listener = null
        bannerView = null
    }

    companion object {
        fun loadAd(placementId: String, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) =
            serve(placementId, request, listener) { PAGBannerAd(request, it) }
    }
}
