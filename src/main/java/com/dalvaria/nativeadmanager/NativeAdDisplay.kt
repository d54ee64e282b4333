/*
 * Shows a native ad from the pool over the Unity activity, built as absolutely positioned views
 * whose rects are fractions of a pixel container described by a layout JSON, and reports Shown,
 * Closed and ShowFailed back to Unity. show() checks its input on the calling thread, pre-decodes
 * image assets into bitmapCache, then on the UI thread builds the NativeAdView, swaps it in for
 * any previous overlay, starts frame tracking and binds the ad. move() may be called from any
 * thread; it only stores the newest rect in volatile fields, and a Choreographer callback on the
 * main thread applies it, rescaling every recorded Movable when the size changes. hide() and
 * releaseAll() remove the overlay, stop tracking and destroy the displayed ad.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Hiển thị native ad lên màn hình Unity, overlay trên decorView của activity hiện tại.
 * Per-frame: áp request move pending cuối cùng theo Choreographer.
 */
object NativeAdDisplay {

    private const val TAG = "NativeAdDisplay"
    /**
     * View tag that marks the overlay, so show(), hide() and removeOverlay() can find it in the
     * decor view without holding another reference.
     */
    private const val TAG_OVERLAY = "NativeAdOverlay"

    /**
     * Callback names passed to NativeAdManager.sendToUnity; the second argument is only a
     * human-readable message.
     */
    private const val CB_ON_AD_SHOWN = "OnNativeShown"
    private const val CB_ON_AD_CLOSED = "OnNativeClosed"
    private const val CB_ON_SHOW_FAILED = "OnNativeShowFailed"

    // Cache bitmap decode (bg/cta/mask) + đang hiện + các view movable cho reflow.
    // Pending là biến volatile đơn (request cuối thắng); apply chạy theo Choreographer.
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>()
    /**
     * Main-looper handler: move() posts through it so Choreographer and callbackQueued are only
     * touched on the main thread, and show() uses it to destroy the previous ad one loop turn
     * later.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The NativeAd bound to the visible overlay; it is destroyed when replaced, hidden or
     * released, while destroyAdView() only destroys the view.
     */
    private var displayedAd: NativeAd? = null

    /**
     * Every view placed by buildAdView with its rect as container fractions; applyPendingMove()
     * rescales them on a size change and stopTracking() empties it.
     */
    private val movables = mutableListOf<Movable>()
    // CTA pill (khi không có asset) đổi corner theo containerH; cập nhật khi apply pending reflow.
    private var ctaPill: GradientDrawable? = null
    /**
     * Height of the CTA rect as a fraction of the container, kept so the pill radius can be
     * recomputed as half the new pixel height.
     */
    private var ctaRectH = 0f

    /**
     * The overlay currently being tracked, or null; applyPendingMove() does nothing while it is
     * null.
     */
    private var overlay: FrameLayout? = null
    /**
     * Last applied container size in pixels; a move with the same size only updates margins and
     * skips the reflow.
     */
    private var lastW = 0
    private var lastH = 0

    /**
     * Volatile because move() reads it on its own thread, while show(), hide() and releaseAll()
     * change it.
     */
    @Volatile private var tracking = false
    // Pending request cuối.
    @Volatile private var pendingMove = false
    @Volatile private var pendingX = 0
    @Volatile private var pendingY = 0
    @Volatile private var pendingW = 0
    @Volatile private var pendingH = 0
    /**
     * Not volatile: it is read and written only on the main thread, through scheduleFrame() and
     * frameCallback.
     */
    private var callbackQueued = false

    private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT

    // ═══════════════════════════════════════════════════════════════
    // CHOREOGRAPHER
    // ═══════════════════════════════════════════════════════════════

    private val frameCallback = Choreographer.FrameCallback { _ ->
        callbackQueued = false
        // The callback does not re-post itself, so each queued frame applies at most one pending
        // request; later moves queue a new frame.
        if (!tracking) return@FrameCallback
        applyPendingMove()
    }

    /**
     * Guards against posting the same callback twice in one frame; callbackQueued is cleared at
     * the start of frameCallback, so a move arriving during that frame can queue the next one.
     */
    private fun scheduleFrame() {
        if (callbackQueued) return
        callbackQueued = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * Only the newest rect is kept: move(10,20,300,200) followed by move(15,25,300,200) before the
     * next frame ends up as a single apply at (15,25). Moves sent while nothing is shown stay
     * pending until show() calls applyPendingMove().
     */
    fun move(x: Int, y: Int, w: Int, h: Int) {
        pendingX = x
        pendingY = y
        pendingW = w
        pendingH = h
        pendingMove = true
        // Chỉ lên lịch frame khi đang tracking (overlay đang hiện).
        mainHandler.post { if (tracking) scheduleFrame() }
    }

    /**
     * Applies the stored rect to the overlay's layout params; runs on the main thread, from
     * frameCallback or from show().
     */
    private fun applyPendingMove() {
        if (!pendingMove) return
        val container = overlay ?: return
        // The flag is cleared before the size check, so a request with a zero or negative size is
        // dropped rather than retried.
        pendingMove = false

        val w = pendingW
        val h = pendingH
        if (w <= 0 || h <= 0) return

        // The overlay is a child of the decor view, which is a FrameLayout, and show() created it
        // with FrameLayout params, so this cast holds.
        val params = container.layoutParams as FrameLayout.LayoutParams
        val sizeChanged = w != lastW || h != lastH
        // Returns without touching layout when neither the size nor the position changes, to avoid
        // a needless layout pass each frame.
        if (!sizeChanged && pendingX == params.leftMargin && pendingY == params.topMargin) return

        params.leftMargin = pendingX
        params.topMargin = pendingY
        if (sizeChanged) {
            params.width = w
            params.height = h
        }
        container.layoutParams = params
        // When only the position changes, the children keep their pixel sizes, because their sizes
        // depend only on the container's width and height.
        if (!sizeChanged) return
        lastW = w
        lastH = h

        // Reflow mọi view movable theo tỉ lệ của container mới.
        for (m in movables) {
            val lp = m.view.layoutParams as FrameLayout.LayoutParams
            // Example: a Movable with x=0.1 and w=0.5 in a new 400px-wide container gets
            // leftMargin 40 and width 200; fractions are truncated to whole pixels.
            lp.width = (m.w * w).toInt()
            lp.height = (m.h * h).toInt()
            lp.leftMargin = (m.x * w).toInt()
            lp.topMargin = (m.y * h).toInt()
            m.view.layoutParams = lp
        }
        // Example: ctaRectH 0.2 and new h 250 give a pill height of 50 and a corner radius of 25.
        ctaPill?.cornerRadius = ctaRectH * h / 2f
    }

    /**
     * Must run after overlay, lastW and lastH have been set, so the first frame compares against
     * the new container.
     */
    private fun startTracking() {
        tracking = true
        scheduleFrame()
    }

    /**
     * Resets only the view-side state; it neither removes views nor destroys displayedAd, so
     * callers do that themselves.
     */
    private fun stopTracking() {
        tracking = false
        overlay = null
        ctaPill = null
        movables.clear()
    }

    // ═══════════════════════════════════════════════════════════════
    // SHOW / HIDE
    // ═══════════════════════════════════════════════════════════════

    /**
     * Show native ad dựng từ layoutJson + container {x,y,w,h}.
     * Báo Shown/Failed về Unity.
     */
    fun show(layoutJson: String): Boolean {
        // These checks run on the calling thread and return false with a ShowFailed callback; once
        // the UI work is queued, later failures are reported only by callback.
        val activity = currentActivity()
        if (activity == null) {
            if (WLog.enabled) Log.w(TAG, "show(): không lấy được activity")
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Không lấy được activity")
            return false
        }
        if (!NativeAdManager.isAdReady()) {
            if (WLog.enabled) Log.w(TAG, "Pool native rỗng. Gọi loadTriple() trước.")
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
            return false
        }
        if (layoutJson.isBlank()) {
            if (WLog.enabled) Log.w(TAG, "show(): layoutJson rỗng")
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Layout rỗng")
            return false
        }

        val root = try { JSONObject(layoutJson) } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "show(): parse layoutJson lỗi: ${e.message}", e)
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "JSON lỗi: ${e.message}")
            return false
        }
        val container = root.optJSONObject("container")
        if (container == null) {
            if (WLog.enabled) Log.w(TAG, "show(): thiếu 'container' trong JSON")
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Missing container")
            return false
        }
        // optInt yields 0 for a missing key, so a missing x or y places the container at the left
        // or top edge, while a missing w or h fails the size check below.
        val cx = container.optInt("x")
        val cy = container.optInt("y")
        val cw = container.optInt("w")
        val ch = container.optInt("h")
        if (cw <= 0 || ch <= 0) {
            if (WLog.enabled) Log.w(TAG, "show(): container ${cw}x$ch không hợp lệ")
            NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Container ${cw}x${ch}")
            return false
        }

        // Prewarm bitmap từ layoutJson trước runOnUiThread để cache sẵn khi dựng view.
        prewarmBitmaps(root, cw, ch)

        // Everything below touches views, so it runs on the UI thread; show() has already returned
        // true by the time it runs.
        activity.runOnUiThread {
            var ad: NativeAd? = null
            var attached = false
            try {
                // The pool is checked again here because the ad is only taken at this point and
                // the pool may have emptied since isAdReady().
                ad = NativeAdManager.takeHighest()
                if (ad == null) {
                    if (WLog.enabled) Log.w(TAG, "Pool native rỗng khi tới lượt show")
                    NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
                    return@runOnUiThread
                }
                // The overlay goes straight onto the window's decor view, so it sits above the
                // Unity view without a layout file.
                val rootView = activity.window.decorView as ViewGroup

                // Focus is blocked for the overlay and its children, so the ad cannot take key
                // focus from the Unity view.
                val overlay = FrameLayout(activity).apply {
                    tag = TAG_OVERLAY
                    isFocusable = false
                    isFocusableInTouchMode = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    layoutParams = FrameLayout.LayoutParams(cw, ch).apply {
                        gravity = Gravity.TOP or Gravity.START
                        leftMargin = cx; topMargin = cy
                    }
                }

                stopTracking() // tắt tracking cũ, xoá movables/pill cũ
                // buildAdView fills movables and may set ctaPill, which is why the tracking state
                // was cleared on the line above before building.
                val adView = buildAdView(activity, ad, root, cw, ch)
                overlay.addView(adView)
                // Dọn overlay cũ theo tag; không gửi OnNativeClosed.
                removeOverlay(rootView)
                // Marks that the old overlay is gone and the new one is being attached, which the
                // catch block uses to decide whether to destroy displayedAd as well.
                attached = true
                rootView.addView(overlay)
                // The overlay reference and last size are set before tracking starts so
                // applyPendingMove() sees the new container as its baseline.
                this@NativeAdDisplay.overlay = overlay
                lastW = cw
                lastH = ch
                startTracking() // bắt đầu per-frame tracking (đã hiện)
                applyPendingMove() // áp move() đến trong lúc build

                // Gán data sau frame đầu.
                val toBind = ad
                // Binding goes through the view's message queue, so the ad is set after the
                // overlay is attached; the log records the size the view has at that moment.
                adView.post {
                    if (WLog.enabled) Log.d(TAG, "media sau frame đầu = ${adView.width}x${adView.height}")
                    adView.setNativeAd(toBind)
                }

                // The previous ad is destroyed one loop turn later, after the new overlay has
                // replaced its views.
                val prev = displayedAd
                displayedAd = ad
                // destroy ad cũ ở lượt main loop sau
                if (prev != null) mainHandler.post { prev.destroy() }
                if (WLog.enabled) Log.d(TAG, "Native ad shown at (${cx},${cy}) ${cw}x${ch}")
                NativeAdManager.sendToUnity(CB_ON_AD_SHOWN, "Ad shown")
            } catch (e: Exception) {
                // The ad taken from the pool is destroyed on failure so it is not leaked.
                ad?.destroy()
                if (attached) {
                    displayedAd?.destroy()
                    displayedAd = null
                }
                if (WLog.enabled) Log.e(TAG, "show error: ${e.message}", e)
                NativeAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Show error: ${e.message}")
            }
        }
        // True means only that the request passed validation and was queued.
        return true
    }

    /**
     * Returns silently without an activity; it only sends OnNativeClosed when a tagged overlay was
     * actually found and removed.
     */
    fun hide() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            val rootView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
            val container = rootView.findViewWithTag<View>(TAG_OVERLAY)
            if (container != null) {
                stopTracking() // dừng per-frame
                rootView.removeView(container)
                // The view is destroyed first and the ad second, in line with the split of
                // ownership between destroyAdView() and displayedAd.
                destroyAdView(container)
                displayedAd?.destroy()
                displayedAd = null
                // Clearing the cache drops the decoded assets with the overlay; the next show()
                // decodes them again through prewarmBitmaps().
                bitmapCache.clear()
                if (WLog.enabled) Log.d(TAG, "Native ad hidden")
                NativeAdManager.sendToUnity(CB_ON_AD_CLOSED, "Ad closed")
            }
        }
    }

    /**
     * Runs on the calling thread with no Unity callback; the ad reference is released even when no
     * activity is available.
     */
    fun releaseAll() {
        bitmapCache.clear()
        stopTracking()
        val activity = currentActivity()
        if (activity == null) {
            displayedAd?.destroy()
            displayedAd = null
            return
        }
        val rootView = activity.window.decorView as? ViewGroup
        rootView?.let { removeOverlay(it) }
        displayedAd?.destroy()
        displayedAd = null
    }

    // ═══════════════════════════════════════════════════════════════
    // XÂY LAYOUT
    // ═══════════════════════════════════════════════════════════════

    /** NativeAdView bao toàn bộ overlay; mỗi element = 1 view absolute theo tỉ lệ container. */
    private fun buildAdView(activity: Activity, ad: NativeAd, root: JSONObject, cw: Int, ch: Int): NativeAdView {
        // Creates one child view per known element type, in array order, so later elements draw on
        // top of earlier ones in the NativeAdView.
        val res = activity.resources
        val adView = NativeAdView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        }

        // A layout without elements still gets the default Ad badge, because badgePlaced stays
        // false.
        val elements = root.optJSONArray("elements")
        var ctaView: View? = null
        var fallbackCta: TextView? = null
        var badgePlaced = false

        // Absolute: mọi view layout bằng margin + kích thước riêng (không grid).
        val fw = cw.toFloat()
        val fh = ch.toFloat()

        // Stores the element's fractional rect instead of pixels, so applyPendingMove() can
        // rescale the view to any container size.
        fun place(lp: FrameLayout.LayoutParams, x: Float, y: Float, w: Float, h: Float, v: View) {
            v.layoutParams = lp
            adView.addView(v)
            movables.add(Movable(v, x, y, w, h))
        }

        if (elements != null) for (i in 0 until elements.length()) {
            // Entries that are not objects or have no rect are skipped without error.
            val el = elements.optJSONObject(i) ?: continue
            val rect = el.optJSONObject("rect") ?: continue
            val style = el.optJSONObject("style")

            // Rect theo tỉ lệ container.
            val x = rect.optDouble("x", 0.0).toFloat()
            val y = rect.optDouble("y", 0.0).toFloat()
            val w = rect.optDouble("w", 0.0).toFloat()
            val h = rect.optDouble("h", 0.0).toFloat()
            // Example: rect w=0.25 and x=0.5 in a 400px container give a width of 100 and a
            // leftMargin of 200.
            val lp = FrameLayout.LayoutParams((w * fw).toInt(), (h * fh).toInt()).apply {
                leftMargin = (x * fw).toInt()
                topMargin = (y * fh).toInt()
            }
            // Unknown type strings match no branch and produce no view.
            when (el.optString("type")) {
                "bg" -> {
                    // View + background = ảnh stretch theo layout params; không có ảnh thì nền trắng.
                    val bg = View(activity)
                    bg.layoutParams = lp
                    val d = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                    // An empty or undecodable backgroundImage gives a white background instead of
                    // failing.
                    if (d != null) bg.background = d else bg.setBackgroundColor(Color.WHITE)
                    place(lp, x, y, w, h, bg)
                }
                "icon" -> {
                    val iv = ImageView(activity).apply {
                        layoutParams = lp
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        val d = ad.icon?.drawable
                        // The icon view is registered even when hidden, so the ad view still has
                        // an icon view when the ad has no icon.
                        if (d != null) setImageDrawable(d) else visibility = View.GONE
                    }
                    place(lp, x, y, w, h, iv)
                    adView.iconView = iv
                }
                "headline" -> {
                    val tv = textView(activity, style).apply {
                        layoutParams = lp
                        text = ad.headline
                    }
                    place(lp, x, y, w, h, tv)
                    adView.headlineView = tv
                }
                "body" -> {
                    val tv = textView(activity, style).apply {
                        layoutParams = lp
                        // A null body hides the view instead of showing empty text.
                        if (ad.body != null) text = ad.body else visibility = View.GONE
                    }
                    place(lp, x, y, w, h, tv)
                    adView.bodyView = tv
                }
                "media" -> {
                    // maskImage clip media; bỏ mask khi ad có video.
                    val mediaV = MediaView(activity)
                    val maskPath = el.optString("maskImage")
                    val hasVideo = (ad.mediaContent?.hasVideoContent() == true)
                    // The mask is used only when a path is given, the ad has no video and the
                    // bitmap decodes; otherwise the MediaView is placed directly.
                    val maskView: View = if (maskPath.isNotEmpty() && !hasVideo) {
                        val maskBmp = cachedBitmap(maskPath, lp.width, lp.height)
                        if (maskBmp != null) NativeMaskedFrameLayout(activity, maskBmp).apply {
                            mediaV.layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                            addView(mediaV)
                        } else mediaV
                    } else mediaV
                    maskView.layoutParams = lp
                    place(lp, x, y, w, h, maskView)
                    // The MediaView itself is registered, even when it is wrapped in the mask
                    // layout.
                    adView.mediaView = mediaV
                }
                "stars" -> ad.starRating?.let { rating ->
                    val tv = TextView(activity).apply {
                        layoutParams = lp
                        includeFontPadding = false
                        maxLines = 1
                        gravity = Gravity.CENTER_VERTICAL or Gravity.START
                        // Example: a rating of 4.5 shows as "4.5 ★"; Locale.US keeps the decimal
                        // point whatever the device locale. Without a rating, no view is added.
                        text = String.format(Locale.US, "%.1f ★", rating)
                        // Autosize theo chiều cao rect.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            this, 6, lp.height.coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
                        )
                    }
                    place(lp, x, y, w, h, tv)
                    adView.starRatingView = tv
                }
                "cta" -> {
                    // CTA = ảnh asset; không có asset thì vẽ pill, corner reflow theo chiều cao.
                    val iv = ImageView(activity).apply {
                        layoutParams = lp
                        // The CTA image is clickable so it can receive the taps meant for
                        // callToActionView.
                        isClickable = true
                        val d = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                        if (d != null) {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageDrawable(d)
                        } else {
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                setColor(Color.parseColor("#0C56CF"))
                                // The fill color is fixed; the initial radius is half the pixel
                                // height, and applyPendingMove() keeps this ratio after a resize.
                                cornerRadius = lp.height / 2f
                            }.also {
                                // With several cta elements, only the last pill is kept for
                                // reflow.
                                ctaPill = it
                                ctaRectH = h
                            }
                        }
                    }
                    ctaView = iv
                    place(lp, x, y, w, h, iv)
                }
                "ctaText" -> {
                    val tv = textView(activity, style).apply {
                        layoutParams = lp
                        // A null callToAction becomes empty text so the view still exists.
                        text = ad.callToAction ?: ""
                        // Không consume touch; click do ctaView xử lý.
                        isClickable = false
                        isFocusable = false
                    }
                    fallbackCta = tv
                    place(lp, x, y, w, h, tv)
                }
                "adBadge" -> {
                    // Whichever path is taken, the layout counts as having a badge, so the default
                    // badge is not added.
                    val d = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                    if (d != null) {
                        // asset badge — fit vào rect
                        val iv = ImageView(activity).apply {
                            layoutParams = lp
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            setImageDrawable(d)
                        }
                        place(lp, x, y, w, h, iv)
                    } else {
                        // fallback khi asset chưa có/lỗi decode
                        val tv = TextView(activity).apply {
                            layoutParams = lp
                            // Fallback text, text color and background color come from style, with
                            // the defaults used when a key is missing or empty.
                            text = style?.optString("text")?.takeIf { it.isNotEmpty() } ?: "Ad"
                            setTextColor(style?.optString("textColor")?.takeIf { it.isNotEmpty() }
                                ?.let { parseColor(it) } ?: Color.parseColor("#222222"))
                            setTypeface(typeface, Typeface.BOLD)
                            includeFontPadding = false
                            maxLines = 1
                            gravity = Gravity.CENTER
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                setColor(style?.optString("bgColor")?.takeIf { it.isNotEmpty() }
                                    ?.let { parseColor(it) } ?: Color.parseColor("#FFCC66"))
                                cornerRadius = 3f * res.displayMetrics.density
                            }
                            // autoSize theo chiều cao.
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                this, 6, (lp.height * 0.6f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX
                            )
                        }
                        place(lp, x, y, w, h, tv)
                    }
                    // Set even when the asset fails to decode, since the text fallback has been
                    // placed instead.
                    badgePlaced = true
                }
                "adChoices" -> {
                    // An empty AdChoicesView is placed at the element's rect and registered with
                    // the ad view.
                    val choices = AdChoicesView(activity).apply {
                        layoutParams = lp
                    }
                    place(lp, x, y, w, h, choices)
                    adView.adChoicesView = choices
                }
                "divider" -> {
                    val v = View(activity).apply {
                        layoutParams = lp
                        // A fixed semi-transparent color is used for divider lines.
                        setBackgroundColor(Color.parseColor("#22000000"))
                    }
                    place(lp, x, y, w, h, v)
                }
            }
        }

        // The CTA image is preferred as callToActionView; the text view is used only when the
        // layout has no cta element.
        if (ctaView != null) adView.callToActionView = ctaView
        else fallbackCta?.let { adView.callToActionView = it }

        // Layout không có adBadge → dán pill "Ad" ở góc phải-trên.
        if (!badgePlaced) addAdBadge(activity, adView)

        // The default badge is not in movables, so it keeps its wrap-content size and top-right
        // gravity across resizes.
        return adView
    }

    /**
     * Converts dp to pixels and truncates, so 5dp at density 2.75 gives 13px.
     */
    private fun dp(activity: Activity, v: Float) =
        (v * activity.resources.displayMetrics.density).toInt()

    /** Pill "Ad": vàng #FFCC66, chữ #222222, bo 3dp, wrap content, neo trên-phải. */
    private fun addAdBadge(activity: Activity, adView: NativeAdView) {
        // Fixed 11sp text with dp padding, so its size follows the display rather than the
        // container.
        val badge = TextView(activity).apply {
            text = "Ad"
            setTextColor(Color.parseColor("#222222"))
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            gravity = Gravity.CENTER
            setPadding(dp(activity, 5f), dp(activity, 1f), dp(activity, 5f), dp(activity, 1f))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FFCC66"))
                cornerRadius = dp(activity, 3f).toFloat()
            }
            // Placed by gravity and margins instead of through place(), so reflow never moves or
            // resizes it.
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(activity, 6f)
                rightMargin = dp(activity, 6f)
            }
        }
        adView.addView(badge)
    }

    /**
     * Builds a text view from the optional style: textColor, align and fontSize, where a missing
     * align counts as left.
     */
    private fun textView(ctx: Context, style: JSONObject?): TextView = TextView(ctx).apply {
        includeFontPadding = false
        var maxSize = 0
        if (style != null) {
            style.optString("textColor")?.takeIf { it.isNotEmpty() }?.let { setTextColor(parseColor(it)) }
            val fs = style.optDouble("fontSize", 0.0).toFloat()
            // fontSize is truncated to whole pixels, so 24.7 becomes a maximum of 24px; without a
            // positive fontSize the default text size is used and autosize stays off.
            if (fs > 0f) maxSize = fs.toInt()
            gravity = when (style.optString("align", "left")) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.START or Gravity.CENTER_VERTICAL
            }
        }
        // fontSize = cỡ chữ tối đa (px); autoSize thu nhỏ tới 6px khi tràn.
        if (maxSize > 0) {
            // Raising a maximum of 6px or less to 7 keeps it above the 6px minimum, which the
            // autosize configuration requires.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 6, if (maxSize <= 6) 7 else maxSize, 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // BITMAP (cache keyed đường dẫn + lastModified, sample ≤ kích thước view)
    // ═══════════════════════════════════════════════════════════════

    /** Prewarm bitmap của các element có ảnh trong layoutJson vào bitmapCache. */
    private fun prewarmBitmaps(root: JSONObject, cw: Int, ch: Int) {
        // Uses the same element-type to image-key mapping and the same size computation as
        // buildAdView, so the cache keys match and the build on the UI thread finds the bitmaps
        // already decoded.
        val elements = root.optJSONArray("elements") ?: return
        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            val rect = el.optJSONObject("rect") ?: continue
            // Only these four types carry image assets; every other type yields an empty path and
            // is skipped.
            val path = when (el.optString("type")) {
                "bg" -> el.optString("backgroundImage")
                "cta" -> el.optString("backgroundImage")
                "adBadge" -> el.optString("backgroundImage")
                "media" -> el.optString("maskImage")
                else -> ""
            }
            if (path.isNotEmpty()) {
                // Computed as a float times the container size and then truncated, exactly like
                // the layout params in buildAdView, so both produce the same key.
                val w = (rect.optDouble("w", 0.0).toFloat() * cw).toInt()
                val h = (rect.optDouble("h", 0.0).toFloat() * ch).toInt()
                // A decode error is only logged here; buildAdView asks for the same path again,
                // and any error there falls into show()'s catch block.
                try { cachedBitmap(path, w, h) } catch (e: Exception) {
                    if (WLog.enabled) Log.e(TAG, "prewarm bitmap lỗi [$path]: ${e.message}")
                }
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both decoded dimensions at or above the request.
     * Example: 2000x1000 for 400x200 gives 4 (500x250), because 8 would give a width of 250, below
     * 400. Any non-positive size gives 1.
     */
    private fun sampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        if (srcW <= 0 || srcH <= 0 || reqW <= 0 || reqH <= 0) return 1
        var s = 1
        while (srcW / (s * 2) >= reqW && srcH / (s * 2) >= reqH) s *= 2
        return s
    }

    /** Decode bitmap đã scale xuống kích thước view.
        Cache theo (path, lastModified, size) — file bị ghi đè thì reload.
        Dọn entry cũ cùng path khác lastModified. */
    private fun cachedBitmap(path: String, reqW: Int, reqH: Int): Bitmap? {
        // File.lastModified() returns 0 for a missing file, and the bounds check below then
        // returns null. Example key shape: "path:T:300x200", where T is the file time.
        val lastModified = File(path).lastModified()
        val key = "$path:$lastModified:${reqW}x$reqH"
        bitmapCache[key]?.let { return it }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, reqW, reqH)
        }
        val bmp = BitmapFactory.decodeFile(path, opts) ?: return null

        // Removes entries for the same path with a different file time, so an overwritten file
        // does not keep old bitmaps; entries with the same time but another size are kept.
        bitmapCache.keys
            .filter { it.startsWith("$path:") && !it.startsWith("$path:$lastModified:") }
            .forEach { bitmapCache.remove(it) }
        bitmapCache[key] = bmp
        return bmp
    }

    /**
     * Returns null for a missing path or a failed decode, which each caller treats as "no asset"
     * and replaces with its fallback.
     */
    private fun loadDrawable(res: Resources, path: String?, w: Int, h: Int): Drawable? {
        if (path.isNullOrEmpty()) return null
        val bmp = cachedBitmap(path, w, h) ?: return null
        return BitmapDrawable(res, bmp)
    }

    /**
     * Accepts 6 or 8 hex digits with or without a leading #; any other length or a parse error
     * gives white.
     */
    private fun parseColor(hex: String): Int = try {
        val c = hex.trim().removePrefix("#")
        when (c.length) {
            6 -> Color.parseColor("#$c")
            // Example: "FF000080" becomes "#80FF0000", red at about half opacity.
            8 -> { // RRGGBBAA → Android ARGB
                val r = c.substring(0, 2); val g = c.substring(2, 4)
                val b = c.substring(4, 6); val a = c.substring(6, 8)
                Color.parseColor("#$a$r$g$b")
            }
            else -> Color.WHITE
        }
    } catch (e: Exception) { Color.WHITE }

    // ═══════════════════════════════════════════════════════════════
    // DỌN DẸP
    // ═══════════════════════════════════════════════════════════════

    /** Dọn overlay theo tag + destroy NativeAdView bên trong. */
    private fun removeOverlay(rootView: ViewGroup) {
        // findViewWithTag returns the first matching view it finds, so only one overlay is removed
        // per call.
        val container = rootView.findViewWithTag<View>(TAG_OVERLAY) ?: return
        rootView.removeView(container)
        destroyAdView(container)
    }

    /** Destroy NativeAdView con trực tiếp đầu tiên của overlay; NativeAd do displayedAd quản lý. */
    private fun destroyAdView(container: View) {
        // Destroys only the first NativeAdView among the container's direct children and stops
        // there.
        if (container is ViewGroup) {
            for (i in 0 until container.childCount) {
                val child = container.getChildAt(i)
                if (child is NativeAdView) {
                    child.destroy()
                    return
                }
            }
        }
    }

    /**
     * A placed view and its rect as fractions of the container, so each resize is computed from
     * the original layout instead of the previous pixel values.
     */
    private class Movable(
        val view: View,
        val x: Float, val y: Float, val w: Float, val h: Float
    )

    /**
     * An exception while reading Unity's activity is logged and becomes null, which every caller
     * treats as having no activity.
     */
    private fun currentActivity(): Activity? {
        return try {
            UnityPlayer.currentActivity
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
            null
        }
    }
}
