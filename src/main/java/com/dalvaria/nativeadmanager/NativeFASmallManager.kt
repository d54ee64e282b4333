package com.dalvaria.nativeadmanager

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd
import com.unity3d.player.UnityPlayer

object NativeFASmallManager {

    private const val TAG = "NativeFASmallManager"

    private const val CB_ON_SHOWN = "OnFASmallShown"
    private const val CB_ON_IMPRESSION = "OnFASmallImpression"
    private const val CB_ON_CLICKED = "OnFASmallClicked"
    private const val CB_ON_PAID = "OnFASmallPaid"

    /**
     * Send errors are caught and only logged, so a failed Unity call never escapes into an ad SDK
     * callback.
     */
    private fun sendToUnity(method: String, param: String = "") {
        // The target is looked up again on every send, not cached here.
        val target = NativeFAManager.unityTargetName()
        try {
            UnityPlayer.UnitySendMessage(target, method, param)
            if (WLog.enabled) Log.d(TAG, "Sent to Unity [$target.$method]: $param")
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }

    /**
     * Gắn [ad] vào các view có trong [adView]; view nào layout không có thì bỏ qua.
     */
    fun bindAdToView(ad: NativeAd, adView: NativeAdView) {
        adView.findViewById<TextView>(R.id.ad_headline)?.let {
            it.text = ad.headline
            // Registering the view with adView lets the SDK treat it as an ad asset for click
            // handling.
            adView.headlineView = it
        }
        adView.findViewById<TextView>(R.id.ad_body)?.let {
            if (ad.body != null) {
                it.visibility = View.VISIBLE
                it.text = ad.body
            } else {
                // When the ad has no body, the view is hidden but still registered.
                it.visibility = View.GONE
            }
            adView.bodyView = it
        }
        adView.findViewById<Button>(R.id.ad_call_to_action)?.let {
            if (ad.callToAction != null) {
                it.visibility = View.VISIBLE
                it.text = ad.callToAction
            } else {
                it.visibility = View.GONE
            }
            adView.callToActionView = it
        }
        // Các view tùy chọn — chỉ đăng ký khi layout có.
        adView.findViewById<ImageView>(R.id.ad_app_icon)?.let {
            if (ad.icon != null) {
                it.visibility = View.VISIBLE
                // Uses a safe call because the icon's drawable can still be null even when the
                // icon exists.
                it.setImageDrawable(ad.icon?.drawable)
            } else {
                it.visibility = View.GONE
            }
            adView.iconView = it
        }
        adView.findViewById<TextView>(R.id.ad_store)?.let {
            if (ad.store != null) {
                it.visibility = View.VISIBLE
                it.text = ad.store
            } else {
                it.visibility = View.GONE
            }
            adView.storeView = it
        }
        adView.findViewById<MediaView>(R.id.ad_media)?.let {
            // MediaView is registered only when the ad has media content; otherwise it stays in
            // the layout but unregistered.
            if (ad.mediaContent != null) {
                // FIT_CENTER keeps the media aspect ratio inside the view.
                it.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                adView.mediaView = it
            }
        }
        // AdChoices cũng là view tùy chọn, chỉ gắn nếu layout có ad_choices.
        adView.findViewById<AdChoicesView>(R.id.ad_choices)?.let { adView.setAdChoicesView(it) }
    }

    /**
     * Báo Unity khi user click vào small-ad.
     */
    fun notifyClicked() = sendToUnity(CB_ON_CLICKED, "Ad clicked")

    /**
     * Báo Unity khi small-ad ghi nhận impression.
     */
    fun notifyImpression() = sendToUnity(CB_ON_IMPRESSION, "Ad impression")

    /**
     * Báo Unity small-ad đã được hiển thị.
     */
    fun notifyShown() = sendToUnity(CB_ON_SHOWN, "FA small shown")

    /**
     * Gắn lại listener doanh thu của ad để báo qua Unity callback [CB_ON_PAID].
     *
     * Format param (Unity tách theo '|'):
     * "valueMicros|currencyCode|precisionType|describe|source".
     */
    internal fun retagForSmall(entry: PoolAd) {
        // Replaces any earlier paid listener, so revenue is reported only through the small-ad
        // callback from now on. For example, valueMicros 250000 in USD is 0.25 USD and is sent as
        // "250000|USD|<precision>|…".
        entry.ad.setOnPaidEventListener { value ->
            sendToUnity(
                CB_ON_PAID,
                "${value.valueMicros}|${value.currencyCode}|${value.precisionType}" +
                        "|${NativeFAManager.describe(entry)}" +
                        "|${PaidReport.source(entry.adUnitId, entry.ad)}"
            )
        }
    }
}
