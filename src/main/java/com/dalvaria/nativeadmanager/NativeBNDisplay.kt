package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * NativeBNDisplay – hiển thị một quảng cáo NATIVE dạng banner ở đáy màn hình,
 * đặt trong một overlay trên decorView.
 *
 * – một view, 1 ad tại một thời điểm
 * – cho Unity biết tiến trình qua SendMessage:
 *     OnBannerShown, OnBannerShowFailed, OnBannerClosed
 */
object NativeBNDisplay {

    private const val TAG = "NativeBNDisplay"

    /** Tag của overlay chứa banner trên decorView. */
    private const val TAG_OVERLAY = "NativeBannerOverlay"

    // Method Unity Banner Manager nhận:
    private const val CB_ON_AD_SHOWN        = "OnBannerShown"
    private const val CB_ON_SHOW_FAILED     = "OnBannerShowFailed"
    private const val CB_ON_AD_CLOSED       = "OnBannerClosed"

    // ── Layout ──────────────────────────────────────────────────────────────
    private const val DEFAULT_HEIGHT_DP = 72   // = spec bar cao
    // Layout SMALL: hàng cao CỐ ĐỊNH 25dp.
    private const val LAYOUT_SMALL = 2
    private const val SMALL_HEIGHT_DP = 25
    // Dải trống phía trên bar ở layout Small.
    private const val SMALL_ADCHOICES_STRIP_DP = 16
    // Dưới 384dp bề ngang → thu nhỏ bar cho vừa.
    private const val NARROW_MIN_WIDTH_DP = 384
    // Dưới 520dp bề ngang → dùng layout hẹp.
    private const val WIDE_MIN_WIDTH_DP = 520

    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    private var container: FrameLayout? = null
    private var displayedAd: NativeAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Chiều cao (px) của thanh banner đang hiện; 0 khi chưa hiện hoặc đã ẩn. */
    @Volatile private var barHeightPx: Int = 0

    /**
     * Returns the dp-based estimate until the post-layout measurement replaces it. Returns 0 when
     * no banner is showing or after a failure.
     */
    fun bannerHeightPx(): Int = barHeightPx

    /** Hiển thị ad có sẵn trong pool. Trả về false nếu không có activity hoặc pool rỗng. */
    fun show(bottomMarginPx: Int = 0, heightDp: Int = 0, layoutMode: Int = 1): Boolean {
        val activity = currentActivity() ?: run {
            if (WLog.enabled) Log.w(TAG, "show(): không lấy được activity")
            NativeBNManager.sendToUnity(CB_ON_SHOW_FAILED, "Không lấy được activity")
            return false
        }
        if (!NativeBNManager.isAdReady()) {
            if (WLog.enabled) Log.w(TAG, "Pool banner rỗng. Gọi loadTriple() trước.")
            NativeBNManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
            return false
        }
        activity.runOnUiThread {
            var nextAd: NativeAd? = null
            // true khi view của ad cũ đã bị gỡ/huỷ → nếu lỗi sau đó thì huỷ luôn ad cũ
            var oldViewRemoved = false
            try {
                // The pool can empty between the isAdReady() check and this UI-thread run, so null
                // is handled again here.
                val ad = NativeBNManager.takeHighest() ?: run {
                    if (WLog.enabled) Log.w(TAG, "Pool banner rỗng khi tới lượt show")
                    NativeBNManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
                    return@runOnUiThread
                }
                nextAd = ad
                val rootView = activity.window.decorView as ViewGroup

                // A container that was detached by other code has a null parent and goes through
                // the full rebuild path.
                val existing = container?.takeIf { it.parent != null }
                if (existing != null) {
                    // ── Đường nhanh: overlay đã trong tree → chỉ làm mới bên trong nó ──
                    // The overlay takes this call's bottom margin, as a new one would.
                    existing.layoutParams = (existing.layoutParams as FrameLayout.LayoutParams).apply { bottomMargin = bottomMarginPx }
                    destroyAdView(existing)
                    existing.removeAllViews()
                    oldViewRemoved = true
                    val adView = buildAdView(activity, ad, existing, heightDp, layoutMode)
                    existing.addView(adView)
                    // setNativeAd is queued on the view, so it runs after the view has been added
                    // to its parent.
                    adView.post { adView.setNativeAd(ad) }
                    if (WLog.enabled) Log.d(TAG, "Banner refreshed in place")
                } else {
                    // ── Đường xây mới: lần đầu hoặc sau khi overlay bị gỡ ──
                    val overlay = FrameLayout(activity).apply {
                        tag = TAG_OVERLAY
                        // Chặn focus của overlay và các view con.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        // The banner must not take focus from the Unity view underneath.
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        layoutParams = FrameLayout.LayoutParams(MATCH, WRAP).apply {
                            gravity = Gravity.BOTTOM
                            bottomMargin = bottomMarginPx
                        }
                    }

                    val adView = buildAdView(activity, ad, overlay, heightDp, layoutMode)
                    overlay.addView(adView)

                    // Xoá overlay cũ (nếu còn) trước khi add overlay mới.
                    removeOverlay(rootView)
                    oldViewRemoved = true
                    rootView.addView(overlay)
                    adView.post { adView.setNativeAd(ad) }

                    container = overlay
                    if (WLog.enabled) Log.d(TAG, "Banner shown (bottomMargin=${bottomMarginPx}px)")
                }

                // Giữ interstitial (nếu đang hiện) nằm trên banner.
                rootView.findViewWithTag<View>(NativeFADisplay.TAG_INTERSTITIAL)
                    ?.let { rootView.bringChildToFront(it) }
                val prevAd = displayedAd
                displayedAd = ad
                // The previous ad is destroyed only after the new view is attached. It is posted
                // so the destroy runs after this block completes.
                if (prevAd != null) mainHandler.post { prevAd.destroy() }
                NativeBNManager.sendToUnity(CB_ON_AD_SHOWN, "Ad shown")
            } catch (e: Exception) {
                // Destroy ad vừa lấy để tránh leak.
                nextAd?.destroy()
                barHeightPx = 0
                // Once the old view is destroyed, the previous ad has nothing showing it, so it is
                // released too. Before that point the old banner is still visible and is kept.
                if (oldViewRemoved) {
                    displayedAd?.destroy()
                    displayedAd = null
                }
                if (WLog.enabled) Log.e(TAG, "show error: ${e.message}", e)
                NativeBNManager.sendToUnity(CB_ON_SHOW_FAILED, "Show error: ${e.message}")
            }
        }
        // True only means the work was queued. The real outcome reaches Unity through
        // OnBannerShown or OnBannerShowFailed.
        return true
    }

    /** Ẩn banner và huỷ ad đang hiện. */
    fun hide() {
        // Cleared right away on the calling thread, so bannerHeightPx() reads 0 before the UI work
        // runs.
        barHeightPx = 0
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            val rootView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
            val tagged = rootView.findViewWithTag<View>(TAG_OVERLAY)
            // With no overlay in the tree, nothing is destroyed, displayedAd is kept, and
            // OnBannerClosed is not sent.
            if (tagged != null) {
                // A show queued before this hide has set the height again since.
                barHeightPx = 0
                rootView.removeView(tagged)
                destroyAdView(tagged)
                displayedAd?.destroy()
                displayedAd = null
                container = null
                if (WLog.enabled) Log.d(TAG, "Banner hidden")
                NativeBNManager.sendToUnity(CB_ON_AD_CLOSED, "Ad closed")
            }
        }
    }

    /** Gỡ overlay (nếu có) và giải phóng ad đang hiện, ngay trên thread gọi. */
    fun releaseAll() {
        // Unlike hide(), this does not switch to the UI thread and sends no Unity callback.
        barHeightPx = 0
        val activity = currentActivity() ?: run {
            displayedAd?.destroy()
            displayedAd = null
            container = null
            return
        }
        val rootView = activity.window.decorView as? ViewGroup
        if (rootView != null) removeOverlay(rootView)
        displayedAd?.destroy()
        displayedAd = null
        container = null
    }

    // ── Inflate ──────────────────────────────────────────────────────────────

    private var buildSeq = 0

    private fun buildAdView(
        activity: Activity, ad: NativeAd, parent: ViewGroup,
        heightDp: Int, layoutMode: Int,
    ): NativeAdView {
        val isSmall = layoutMode == LAYOUT_SMALL
        val barW = barWidthDp(activity, heightDp)
        val isNarrow = !isSmall && barW < WIDE_MIN_WIDTH_DP
        // Hệ số thu: dưới 384dp bar phải nhỏ lại cho vừa.
        val shrink = if (isNarrow) minOf(1f, barW / NARROW_MIN_WIDTH_DP) else 1f
        val layout = when {
            isSmall -> R.layout.admob_native_bn_small
            isNarrow -> R.layout.admob_native_bn_narrow
            else -> R.layout.admob_native_bn
        }
        val adView = LayoutInflater.from(activity)
            .inflate(layout, parent, false) as NativeAdView

        bindAdToView(ad, adView)

        if (isSmall) {
            // Small: chiều cao hàng cố định, không scale.
            applyFixedHeight(activity, adView, SMALL_HEIGHT_DP)
        } else if (heightDp > 0 || shrink < 1f) {
            applyScaledHeight(activity, adView, heightDp, shrink)
        }
        trackBarHeight(activity, adView, isSmall, heightDp)

        if (WLog.enabled) Log.d(TAG, "layout=$layoutMode " +
            (if (isSmall) "small (cao 25dp)"
             else if (isNarrow) "hẹp (cao ${heightDp}dp, dải ${barW.toInt()}dp, thu $shrink)"
             else "mặc định (cao ${heightDp}dp)"))
        return adView
    }

    // Bề ngang màn hình (dp) quy về tỉ lệ của bar cao 72dp.
    private fun barWidthDp(activity: Activity, heightDp: Int): Float {
        val dm = activity.resources.displayMetrics
        // For example, 1080px at density 3 is 360dp. With heightDp=36, s is 0.5, giving 720dp (not
        // narrow). With heightDp=0 it is 360dp (narrow, shrink 0.9375).
        val s = if (heightDp > 0) heightDp / DEFAULT_HEIGHT_DP.toFloat() else 1f
        return dm.widthPixels / dm.density / s
    }

    // Đặt chiều cao ước lượng theo dp, rồi đo lại bar sau layout;
    // bỏ qua kết quả đo nếu đã có lần build mới hơn.
    private fun trackBarHeight(activity: Activity, adView: NativeAdView, small: Boolean, heightDp: Int) {
        val seq = ++buildSeq
        val density = activity.resources.displayMetrics.density
        val nominalDp = when {
            small -> SMALL_HEIGHT_DP
            heightDp > 0 -> heightDp
            else -> DEFAULT_HEIGHT_DP
        }
        // Nominal estimate, e.g. 72dp at density 2.75 gives 198px.
        barHeightPx = (nominalDp * density).toInt()
        adView.post {
            // A newer build has bumped buildSeq, so this measurement belongs to a replaced view
            // and must not overwrite the current bar height.
            if (seq != buildSeq) return@post
            val bar = adView.findViewById<View>(R.id.bn_bar) ?: return@post
            // Chiều cao nhìn thấy = chiều cao layout × scaleY.
            val actual = (bar.height * bar.scaleY).toInt()
            if (actual > 0) barHeightPx = actual
        }
    }

    // ── Chiều cao cố định (layout Small) ────────────────────────────────────
    // adView cao hơn bar một dải SMALL_ADCHOICES_STRIP_DP; bar ghim đáy.
    private fun applyFixedHeight(activity: Activity, adView: NativeAdView, heightDp: Int) {
        val dm = activity.resources.displayMetrics
        val h = (heightDp * dm.density).toInt()

        adView.layoutParams = FrameLayout.LayoutParams(
            MATCH,
            (SMALL_ADCHOICES_STRIP_DP * dm.density).toInt() + h,
        )
        adView.findViewById<View>(R.id.bn_bar)?.let { bar ->
            bar.layoutParams = (bar.layoutParams as FrameLayout.LayoutParams).apply {
                width = MATCH; height = h; gravity = Gravity.BOTTOM
            }
        }
    }

    // ── Scale bar theo heightDp và hệ số thu ────────────────────────────────
    // Bar được đặt kích thước gốc rồi scale từ góc trên-trái.
    private fun applyScaledHeight(
        activity: Activity,
        adView: NativeAdView,
        heightDp: Int,
        shrink: Float,
    ) {
        val dm = activity.resources.displayMetrics
        val baseH = DEFAULT_HEIGHT_DP * dm.density
        val h = (if (heightDp > 0) heightDp else DEFAULT_HEIGHT_DP).toFloat()
        // Scale factor applied to the bar. With heightDp=36 and shrink=1 it is 0.5: the bar is
        // laid out at twice the screen width and 72dp tall, then scaled back to the full screen
        // width and 36dp. With heightDp=0 and shrink=0.833 (a 320dp screen) it is laid out at
        // 384dp by 86.4dp and shows 320dp by 72dp.
        val scale = h / DEFAULT_HEIGHT_DP * shrink
        val barPx = (h * dm.density).toInt()
        val wPx = dm.widthPixels
        adView.layoutParams = FrameLayout.LayoutParams(
            MATCH, barPx,
        )
        val bar = adView.findViewById<View>(R.id.bn_bar) ?: return
        // When the bar has no layout params, sizing is skipped but the scale below is still
        // applied.
        bar.layoutParams?.let { lp ->
            lp.width = (wPx / scale).toInt()
            lp.height = (baseH / shrink).toInt()
            bar.layoutParams = lp
        }
        // The pivot is at the top-left, so scaling shrinks toward that corner and the bar stays
        // aligned with the adView's top edge.
        bar.pivotX = 0f; bar.pivotY = 0f
        bar.scaleX = scale; bar.scaleY = scale
    }

    private fun bindAdToView(ad: NativeAd, adView: NativeAdView) {
        adView.findViewById<TextView>(R.id.ad_headline)?.apply {
            text = ad.headline
            adView.headlineView = this
        }
        adView.findViewById<TextView>(R.id.ad_body)?.apply {
            if (ad.body != null) { visibility = View.VISIBLE; text = ad.body }
            else visibility = View.GONE
            adView.bodyView = this
        }
        adView.findViewById<TextView>(R.id.ad_advertiser)?.apply {
            if (ad.advertiser != null) { visibility = View.VISIBLE; text = ad.advertiser }
            else visibility = View.GONE
            adView.advertiserView = this
        }
        adView.findViewById<ImageView>(R.id.ad_app_icon)?.apply {
            if (ad.icon != null) { visibility = View.VISIBLE; setImageDrawable(ad.icon?.drawable) }
            else visibility = View.GONE
            adView.iconView = this
        }
        adView.findViewById<TextView>(R.id.ad_call_to_action)?.apply {
            if (ad.callToAction != null) { visibility = View.VISIBLE; text = ad.callToAction }
            else visibility = View.GONE
            adView.callToActionView = this
        }
        adView.findViewById<MediaView>(R.id.ad_media)?.apply {
            if (ad.mediaContent != null) {
                visibility = View.VISIBLE
                setImageScaleType(ImageView.ScaleType.FIT_CENTER)
                // mediaView is assigned only when media content exists, and stays unset otherwise.
                adView.mediaView = this
            } else visibility = View.GONE
        }
        adView.findViewById<RatingBar>(R.id.ad_stars)?.apply {
            val stars = ad.starRating
            if (stars != null) {
                visibility = View.VISIBLE
                rating = stars.toFloat()
            } else visibility = View.GONE
            adView.starRatingView = this
        }
        adView.findViewById<AdChoicesView>(R.id.ad_choices)?.apply {
            adView.adChoicesView = this
        }
    }

    private fun removeOverlay(rootView: ViewGroup) {
        val existing = rootView.findViewWithTag<View>(TAG_OVERLAY)
        if (existing != null) {
            rootView.removeView(existing)
            destroyAdView(existing)
        }
    }

    /** Tìm NativeAdView bên trong overlay và destroy nó. */
    private fun destroyAdView(overlay: View) {
        if (overlay !is ViewGroup) return
        for (i in 0 until overlay.childCount) {
            val child = overlay.getChildAt(i)
            if (child is NativeAdView) {
                // Only the first NativeAdView child is destroyed. Each overlay holds one.
                child.destroy()
                break
            }
        }
    }

    /**
     * A failed lookup is logged and treated the same as having no activity.
     */
    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }
}
