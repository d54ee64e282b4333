// Stand-in for the Mintegral network SDK (can't be had here): the native ad's media view.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.widget.LinearLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.out.creative

/** Shows the campaign's media; a video starts once on screen, and a tap opens it full screen where allowed, else clicks. */
class MBMediaView(context: Context) : LinearLayout(context) {
    private var campaign: Campaign? = null
    private var listener: OnMBMediaViewListener? = null
    private var allowFullScreen = true

    val mediaContentAspectRatio: Float get() = if (campaign == null) 0f else 16f / 9f

    fun setNativeAd(campaign: Campaign) {
        this.campaign = campaign
        removeAllViews()
        val media = if (campaign.videoLength > 0) "&#9654; ${campaign.videoLength}s" else campaign.appName
        addView(creative(context, "<b>$media</b>"), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener {
            if (allowFullScreen) listener?.onEnterFullscreen() else listener?.onVideoAdClicked(campaign)
        }
    }

    fun setIsAllowFullScreen(allow: Boolean) {
        allowFullScreen = allow
    }

    fun setOnMediaViewListener(listener: OnMBMediaViewListener?) {
        this.listener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if ((campaign?.videoLength ?: 0) > 0) post { listener?.onVideoStart() }
    }

    fun destory() {
        removeAllViews()
        campaign = null
        listener = null
    }
}
