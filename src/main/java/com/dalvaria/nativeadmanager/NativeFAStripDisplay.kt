package com.dalvaria.nativeadmanager

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.dalvaria.nativeadmanager.NativeFAManager.PoolAd

/**
 * Hiển thị chế độ "dải": một dải quảng cáo thường trong khung split — máy dọc vuốt ngang ở đáy,
 * máy ngang vuốt dọc ở cột phải. Cứ mỗi [autoNextMs] tự lật sang quảng cáo kế (vòng quay).
 */
internal object NativeFAStripDisplay {

    private const val TAG = "NativeFAStripDisplay"
    private var pager: FASequencePager? = null
    private val handler = Handler(Looper.getMainLooper())
    private var ads: List<PoolAd> = emptyList()
    private val bound = LinkedHashSet<Int>()
    private var autoNextMs: Long = 0
    private var mediaOn = true
    private var landscape = false
    private var clicked = false
    private const val MEDIA_MIN_DP = 120

    private val autoNext = Runnable { pager?.next() }

    /**
     * Vẽ dải vào [overlay]; mỗi quảng cáo một trang.
     *
     * @param stripAds các [PoolAd] cho dải, mỗi cái một trang và bind riêng.
     * @param autoNextMs thời gian tự lật sang quảng cáo kế (ms), ≤0 tắt tự lật.
     */
    fun attach(activity: Activity, overlay: ViewGroup, stripAds: List<PoolAd>, autoNextMs: Long) {
        // Clears any earlier strip first, so a repeated attach never leaves the old pager's timer
        // or listener running alongside the new one.
        detach()
        val frame = overlay.findViewById<View>(R.id.ad_split_frame) ?: return
        val host = overlay.findViewById<FrameLayout>(R.id.ad_split_strip_host) ?: return
        applyInsets(activity, frame)
        if (stripAds.isEmpty()) {
            host.visibility = View.GONE
            if (WLog.enabled) Log.w(TAG, "Không có ad thường cho dải -> ẩn dải")
            return
        }
        landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val layout = if (landscape) R.layout.admob_native_fa_landscape_split_page
            else R.layout.admob_native_fa_portrait_split_page
        val pg = FASequencePager(activity, landscape, true)
        host.addView(pg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val inflater = LayoutInflater.from(activity) // chỉ dựng view; layout đúng theo orientation hiện tại
        stripAds.forEach { _ -> pg.addPage(inflater.inflate(layout, pg, false)) }
        this.ads = stripAds
        pager = pg
        this.autoNextMs = autoNextMs
        pg.setListener(object : FASequencePager.Listener {
            override fun onDragStart() {
                // A manual swipe cancels the countdown. The next settled page restarts it through
                // onPage.
                handler.removeCallbacks(autoNext)
            } // vuốt tay -> dừng đếm giờ
            override fun onPageSettled(index: Int) = onPage(index)
        })
        // Sau khi layout xong: đo media trang đầu một lần rồi hiện trang 0.
        pg.post {
            // A detach or a newer attach before this runs replaces pager, so a stale callback must
            // not measure or bind.
            if (pager !== pg) return@post
            // Every page comes from the same layout, so page 0's measured size decides media
            // visibility for all pages bound later.
            mediaOn = fitsMedia(pg)
            onPage(0)
        }
        if (WLog.enabled) Log.d(TAG, "Dải ${if (landscape) "ngang (cột phải, vuốt dọc)" else "dọc (đáy, vuốt ngang)"}: ${stripAds.size} ad, tự next sau ${autoNextMs}ms")
    }

    fun detach() {
        handler.removeCallbacks(autoNext)
        pager?.setListener(null)
        pager = null
        ads = emptyList()
        bound.clear()
        mediaOn = true
        landscape = false
        clicked = false
    }

    /** Có phải quảng cáo đang nằm trên dải hiện tại không. */
    fun isStripAd(ad: NativeAd?): Boolean {
        return ad != null && ads.any { it.ad === ad }
    }

    fun onAdClicked(ad: NativeAd?): Boolean {
        if (!isStripAd(ad)) return false
        clicked = true
        return true
    }

    fun onHostPaused() { handler.removeCallbacks(autoNext) }

    fun onHostResumed() {
        val pg = pager ?: return
        // If the pager moves, the settled page reschedules through onPage. If next() reports no
        // move, the timer is restarted here instead.
        if (clicked) { clicked = false; if (pg.next()) return }  // click trang dải -> lật trang tiếp
        schedule()
    }

    /** Media vừa khi cả rộng lẫn cao đạt tối thiểu [MEDIA_MIN_DP]. */
    private fun fitsMedia(p: FASequencePager): Boolean {
        val media = p.pageAt(0).findViewById<MediaView>(R.id.ad_media) ?: return false
        // For example, at density 2.75 the floor is 120 × 2.75 = 330 px on each side.
        val needPx = (MEDIA_MIN_DP * p.resources.displayMetrics.density).toInt()
        val ok = media.width >= needPx && media.height >= needPx
        if (WLog.enabled) Log.d(TAG, "Media dải ${media.width}x${media.height}px, sàn ${needPx}px -> ${if (ok) "bật" else "tắt"}")
        return ok
    }

    private fun onPage(index: Int) {
        val pg = pager ?: return
        // Ignores settle events for indices without a matching ad, such as after detach emptied
        // the list.
        if (index !in ads.indices) return
        bindAround(index)
        val ad = ads[index]
        NativeFASmallManager.retagForSmall(ad)
        val view = pg.pageAt(index) as NativeAdView
        NativeFAManager.registerPage(ad, view, "Strip")
        schedule()
    }

    /** Bind trang [index] ± 1 (vòng), bỏ qua trang đã bind. */
    private fun bindAround(index: Int) {
        val pg = pager ?: return
        val n = ads.size
        for (off in -1..1) {
            // Wraps around both ends. With n = 5 and index 0, offset -1 gives ((-1 % 5) + 5) % 5 =
            // 4. With n = 1, all three offsets map to 0.
            val i = ((index + off) % n + n) % n
            // Each page is bound at most once per attach. A repeated or wrapped index is skipped.
            if (!bound.add(i)) continue
            val view = pg.pageAt(i) as NativeAdView
            val media = view.findViewById<MediaView>(R.id.ad_media)
            media?.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            NativeFAManager.bindPage(ads[i], view)
            if (!mediaOn) {
                media?.visibility = View.GONE
                if (!landscape) view.findViewById<TextView>(R.id.ad_headline)?.maxLines = 1  // dọc: tiêu đề 1 dòng
            }
        }
    }

    private fun schedule() {
        handler.removeCallbacks(autoNext)
        // A single ad or a non-positive interval never auto-flips.
        if (autoNextMs > 0 && ads.size > 1) handler.postDelayed(autoNext, autoNextMs)
    }

    /** Đẩy lề khung split ra khỏi vùng bị camera/thanh hệ thống che. */
    private fun applyInsets(activity: Activity, frame: View) {
        try {
            val decor = activity.window.decorView
            val visible = Rect()
            decor.getWindowVisibleDisplayFrame(visible)
            // Skips when the visible frame or decor size is not known yet, which leaves the
            // existing padding untouched.
            if (visible.isEmpty || decor.width <= 0 || decor.height <= 0) return
            val loc = IntArray(2).also { decor.getLocationOnScreen(it) }
            // Each margin is the part of the decor outside the visible frame, clamped at 0. For
            // example, a decor at x = 0 with width 2400 and visible.right 2280 gives right = 120.
            var left = maxOf(0, visible.left - loc[0])
            var right = maxOf(0, loc[0] + decor.width - visible.right)
            val bottom = maxOf(0, loc[1] + decor.height - visible.bottom)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                decor.rootWindowInsets?.displayCutout?.let {
                    // Cutout safe insets can only enlarge a side margin, never shrink it.
                    left = maxOf(left, it.safeInsetLeft)
                    right = maxOf(right, it.safeInsetRight)
                }
            }
            // Padding is set only when a value differs, which avoids a relayout on every attach.
            if (left != frame.paddingLeft || right != frame.paddingRight || bottom != frame.paddingBottom) {
                frame.setPadding(left, frame.paddingTop, right, bottom)
                if (WLog.enabled) Log.d(TAG, "Vùng bị che trái=$left phải=$right dưới=$bottom -> đẩy lề khung split")
            }
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "đọc vùng hiển thị lỗi: ${e.message}", e)
        }
    }
}
