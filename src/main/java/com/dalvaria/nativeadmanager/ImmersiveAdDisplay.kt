/*
 * Shows one native ad as an overlay on the activity's DecorView, laid out from a JSON template
 * sent by Unity, and keeps it following rects that Unity pushes later. show() checks the template
 * on the calling thread and pre-decodes its images into a bitmap cache. It then, on the UI thread,
 * takes an ad from ImmersiveAdManager, builds a NativeAdView whose children are placed by rects
 * relative to the container, and swaps the old overlay for the new one. move() only stores target
 * coordinates; a Choreographer frame callback applies the latest one, rescaling every recorded
 * child when the size changes. hide() and releaseAll() remove the overlay, destroy the shown ad
 * and clear the shared state.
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
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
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

/** Hiển thị native ad immersive theo layoutJson do Unity gửi: dựng overlay trên DecorView và bám theo vị trí Unity cập nhật. */
object ImmersiveAdDisplay {

    /**
     * Callback names passed to ImmersiveAdManager.sendToUnity: show() reports through the shown
     * and show-failed names, and hide() uses the closed name only when it found an overlay to
     * remove.
     */
    private const val CB_ON_AD_CLOSED   = "OnImmersiveClosed"
    private const val CB_ON_AD_SHOWN    = "OnImmersiveShown"
    private const val CB_ON_SHOW_FAILED = "OnImmersiveShowFailed"
    private const val MATCH       = FrameLayout.LayoutParams.MATCH_PARENT
    /**
     * Tag set on the overlay root so hide() and removeOverlay() can find it with findViewWithTag
     * on the DecorView, even after stopTracking() has cleared the overlay field.
     */
    private const val TAG_OVERLAY = "ImmersiveAdOverlay"
    private const val TAG         = "ImmersiveAdDisplay"

    // Overlay gốc (FrameLayout add vào DecorView)
    private var overlay: FrameLayout? = null

    // ── Cache bitmap ─────────────────────────────────────────────────────────
    // Key: "path:lastModified:reqWxreqH" — đổi path/lastModified/kích thước → miss → nạp lại.
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Ad currently bound to the overlay; show() destroys the previous one in a later main-thread
     * post, while hide() and releaseAll() destroy it and reset this to null.
     */
    private var displayedAd: NativeAd? = null

    /**
     * True while a frame callback is posted and has not yet run, so scheduleFrame() posts at most
     * one at a time; doFrame clears it first.
     */
    private var callbackQueued = false
    /**
     * Fallback pill background of the CTA, kept only when no CTA image was decoded, so
     * applyPendingMove() can recompute its corner radius; stopTracking() resets it.
     */
    private var ctaPill: GradientDrawable? = null

    /** Chiều cao tương đối của rect CTA, dùng để scale bo góc khi resize. */
    private var ctaRectH = 0f
    /**
     * Container size last applied to the overlay; show() seeds these with the template size, and a
     * move with the same size only changes margins and skips rescaling the children.
     */
    private var lastW = 0
    private var lastH = 0

    /** Các view con kèm rect tương đối, để đặt lại khi container đổi kích thước. */
    private val movables = mutableListOf<Movable>()

    /**
     * Main-looper handler: move() can arrive on any thread, and this moves the scheduling onto the
     * UI thread, where Choreographer.getInstance() has a looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs once per posted frame: it clears the queued flag before anything else so a later move()
     * can schedule again, then applies the latest pending rect only while tracking.
     */
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            callbackQueued = false
            if (!tracking) return
            applyPendingMove()
        }
    }

    /**
     * Posts frameCallback unless one is already waiting, so several move() calls within one frame
     * collapse into one applyPendingMove() that reads the latest values.
     */
    private fun scheduleFrame() {
        if (callbackQueued) return
        callbackQueued = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /** Toạ độ layout đích nhận từ Unity (px màn hình). */
    @Volatile private var pendingX = 0
    @Volatile private var pendingY = 0
    @Volatile private var pendingW = 0
    @Volatile private var pendingH = 0
    /**
     * Set by move() after the four coordinates are written and cleared by applyPendingMove()
     * before it reads them, so a move that arrives during an apply leaves the flag set for a later
     * frame.
     */
    @Volatile private var pendingMove = false
    /**
     * True between startTracking() and stopTracking(); move() and doFrame both check it, so no
     * frame is scheduled or applied while no overlay is tracked.
     */
    @Volatile private var tracking = false

    /**
     * Stores the target rect in screen pixels and asks the UI thread to schedule a frame; nothing
     * moves here. A rect sent before show() stays pending and is applied by show()'s own
     * applyPendingMove() call once the new overlay is tracked.
     */
    fun move(x: Int, y: Int, w: Int, h: Int) {
        pendingX = x; pendingY = y; pendingW = w; pendingH = h
        pendingMove = true
        mainHandler.post {
            if (tracking) scheduleFrame()
        }
    }

    /** Áp vị trí/kích thước đang chờ từ Unity lên overlay; chạy trên UI thread. */
    private fun applyPendingMove() {
        // With no overlay this returns before clearing the flag, so the pending rect survives
        // until show() attaches one.
        if (!pendingMove) return
        val ov = overlay ?: return
        pendingMove = false
        val w = pendingW; val h = pendingH
        // A non-positive width or height drops the whole move, position included, and because the
        // flag is already cleared it is not retried.
        if (w <= 0 || h <= 0) return
        val lp = ov.layoutParams as FrameLayout.LayoutParams
        val sizeChanged = w != lastW || h != lastH
        // Same size and same margins mean there is nothing to change, which avoids requesting a
        // layout on every frame.
        if (!sizeChanged && pendingX == lp.leftMargin && pendingY == lp.topMargin) return
        lp.leftMargin = pendingX
        lp.topMargin = pendingY
        if (sizeChanged) {
            lp.width = w; lp.height = h
        }
        // Reassigning layoutParams makes the view request a new layout with the updated margins
        // and size.
        ov.layoutParams = lp
        if (!sizeChanged) return
        lastW = w
        lastH = h
        // Each child's rect is a fraction of the container. For example, a child with x 0.1 and w
        // 0.5 in a new 600 px wide container gets leftMargin 60 and width 300, with toInt()
        // truncating.
        for (m in movables) {
            val vlp = m.view.layoutParams as FrameLayout.LayoutParams
            vlp.width        = (m.w * w).toInt()
            vlp.height       = (m.h * h).toInt()
            vlp.leftMargin   = (m.x * w).toInt()
            vlp.topMargin    = (m.y * h).toInt()
            m.view.layoutParams = vlp
        }
        // Keeps the pill fully rounded: with ctaRectH 0.2 and h 500 the radius becomes 50, half of
        // the 100 px button height.
        ctaPill?.cornerRadius = ctaRectH * h / 2f
    }

    /**
     * Schedules a frame at once so that a rect already pending is applied even if move() is not
     * called again.
     */
    private fun startTracking() { tracking = true; scheduleFrame() }
    /**
     * Clears the overlay reference, CTA pill and movable list so a frame that still fires finds no
     * overlay; the view itself stays in the DecorView until it is removed by tag.
     */
    private fun stopTracking()  { tracking = false; overlay = null; ctaPill = null; movables.clear() }

    // ── Public API ───────────────────────────────────────────────────────────

    fun show(layoutJson: String): Boolean {
        // Checks run on the calling thread in this order: activity, pool readiness, non-blank
        // JSON, parseable JSON, container object, positive size. The first failure sends
        // show-failed to Unity and returns false.
        val activity = currentActivity() ?: run {
            if (WLog.enabled) Log.w(TAG, "show(): không lấy được activity")
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Không lấy được activity")
            return false
        }

        if (!ImmersiveAdManager.isAdReady()) {
            if (WLog.enabled) Log.w(TAG, "Pool immersive rỗng. Gọi loadTriple() trước.")
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
            return false
        }

        if (layoutJson.isBlank()) {
            if (WLog.enabled) Log.w(TAG, "show(): layoutJson rỗng")
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Layout rỗng")
            return false
        }

        val root = try { JSONObject(layoutJson) } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "show(): parse layoutJson lỗi: ${e.message}", e)
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "JSON lỗi: ${e.message}")
            return false
        }

        val c = root.optJSONObject("container") ?: run {
            if (WLog.enabled) Log.w(TAG, "show(): thiếu 'container' trong JSON")
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Missing container")
            return false
        }

        // optInt yields 0 for missing keys, so a container without w or h fails the size check
        // below, and a missing x or y puts the overlay at that edge.
        val cx = c.optInt("x"); val cy = c.optInt("y")
        val cw = c.optInt("w"); val ch = c.optInt("h")
        if (cw <= 0 || ch <= 0) {
            if (WLog.enabled) Log.w(TAG, "show(): container ${cw}x$ch không hợp lệ")
            ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Container ${cw}x$ch")
            return false
        }

        // Giải mã bitmap trước trên thread gọi show(), để UI thread chỉ còn dựng view.
        prewarmBitmaps(root, cw, ch)

        // From here the result is asynchronous: show() returns true once the work is queued, and
        // success or failure reaches Unity only through callbacks sent from the UI thread.
        activity.runOnUiThread {
            // These record how far the block got, so the catch can destroy the ad taken for this
            // attempt and, once the old overlay is gone, also the ad that was bound to it.
            var ready: NativeAd? = null
            var oldOverlayRemoved = false
            try {
                // isAdReady() was checked earlier on the calling thread, so the pool can be empty
                // by the time this runs; the null result is handled here.
                val ad = ImmersiveAdManager.takeHighest().also { ready = it }
                if (ad == null) {
                    if (WLog.enabled) Log.w(TAG, "Pool immersive rỗng khi tới lượt show")
                    ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Pool rỗng")
                    return@runOnUiThread
                }

                val dv = activity.window.decorView as ViewGroup

                // Tạo overlay mới
                val newOv = FrameLayout(activity).apply {
                    // The overlay neither takes focus nor lets its ad children take it, so focus
                    // stays where it was.
                    tag = TAG_OVERLAY
                    // Không giành input
                    isFocusable = false
                    isFocusableInTouchMode = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    // Initial size and position are the container values from the JSON, pinned to
                    // the top-start corner so the margins act as coordinates within the DecorView.
                    layoutParams = FrameLayout.LayoutParams(cw, ch).apply {
                        gravity    = Gravity.TOP or Gravity.START
                        leftMargin = cx
                        topMargin  = cy
                    }
                }

                // Dừng bám vị trí của overlay cũ, dựng cây view mới rồi gỡ overlay cũ.
                stopTracking()
                // The new tree is built before the old overlay is removed, so a failure while
                // building leaves the old ad on screen and oldOverlayRemoved false.
                val adView = buildAdView(activity, ad, root, cw, ch).also { newOv.addView(it) }
                removeOverlay(dv)
                oldOverlayRemoved = true

                // Seeding lastW and lastH with the container size means a pending move of that
                // same size only sets margins, because the children were already built at that
                // size.
                dv.addView(newOv)
                overlay   = newOv
                lastW = cw; lastH = ch
                startTracking()
                // Applies any rect that move() stored before this overlay existed, in this same UI
                // pass instead of a frame later.
                applyPendingMove()
                // setNativeAd runs in a later UI-thread message, after the view is attached; the
                // log records the size the ad view has by then.
                adView.post {
                    if (WLog.enabled) Log.d(TAG, "media sau frame đầu = ${adView.width}x${adView.height}")
                    adView.setNativeAd(ad)
                }

                // The previous ad is swapped out first and destroyed in a posted message, so it is
                // destroyed only after this block has finished.
                val previous = displayedAd
                displayedAd = ad
                // Hủy ad cũ ở lượt post sau trên main thread.
                previous?.let { mainHandler.post { it.destroy() } }

                if (WLog.enabled) Log.d(TAG, "Immersive ad shown at ($cx,$cy) ${cw}x$ch")
                ImmersiveAdManager.sendToUnity(CB_ON_AD_SHOWN, "Ad shown")

            } catch (e: Exception) {
                // The ad taken for this attempt is destroyed. The bound ad is destroyed and
                // cleared only if the old overlay was already removed; before that point it is
                // still displayed.
                ready?.destroy()
                if (oldOverlayRemoved) { displayedAd?.destroy(); displayedAd = null }
                if (WLog.enabled) Log.e(TAG, "show error: ${e.message}", e)
                ImmersiveAdManager.sendToUnity(CB_ON_SHOW_FAILED, "Show error: ${e.message}")
            }
        }
        return true
    }

    fun hide() {
        // Finds the overlay by tag, not through the overlay field. When no activity or no tagged
        // overlay exists, no state is cleared and no closed callback is sent.
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            val dv = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
            val existing = dv.findViewWithTag<View>(TAG_OVERLAY)
            if (existing != null) {
                // Tracking stops before removal so no frame repositions the view being removed;
                // then the NativeAdView and the bound ad are destroyed.
                stopTracking()
                dv.removeView(existing)
                destroyAdView(existing)
                displayedAd?.destroy()
                displayedAd = null
                bitmapCache.clear()  // drop refs theo lifetime phiên ad, không giữ qua lần show sau.
                if (WLog.enabled) Log.d(TAG, "Immersive ad hidden")
                ImmersiveAdManager.sendToUnity(CB_ON_AD_CLOSED, "Ad closed")
            }
        }
    }

    /** Gỡ overlay và hủy ad đang hiển thị ngay lập tức. */
    fun releaseAll() {
        // Unlike hide(), this runs on the calling thread and sends no callback. Without an
        // activity it still destroys the ad, but it cannot reach the overlay view.
        bitmapCache.clear()
        stopTracking()
        val activity = currentActivity()
        if (activity == null) {
            displayedAd?.destroy()
            displayedAd = null
            return
        }
        val dv = activity.window.decorView as? ViewGroup
        if (dv != null) removeOverlay(dv)
        displayedAd?.destroy()
        displayedAd = null
    }

    // ── Build ad view tree ───────────────────────────────────────────────────

    private fun buildAdView(
        activity: Activity,
        ad: NativeAd,
        root: JSONObject,
        containerW: Int,
        containerH: Int
    ): NativeAdView {
        // Builds the template elements in array order, so later elements are added later and draw
        // above earlier ones. Each is sized and placed from its rect fractions times the container
        // size and recorded as movable.
        val res = activity.resources

        val adView = NativeAdView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
        }

        // Without an elements array the ad view holds only the default badge.
        val elements = root.optJSONArray("elements")
        var ctaView: View? = null
        var ctaTextView: TextView? = null
        var hasAdBadge = false

        if (elements != null) {
            for (i in 0 until elements.length()) {
                // Entries that are not objects or have no rect are skipped; missing rect fields
                // default to 0, giving a zero-sized view at the container origin.
                val el   = elements.optJSONObject(i) ?: continue
                val rect = el.optJSONObject("rect") ?: continue
                val sty  = el.optJSONObject("style")

                val rx = rect.optDouble("x", 0.0).toFloat()
                val ry = rect.optDouble("y", 0.0).toFloat()
                val rw = rect.optDouble("w", 0.0).toFloat()
                val rh = rect.optDouble("h", 0.0).toFloat()

                // For example, rect x 0.25 and w 0.5 in an 800 px container give leftMargin 200
                // and width 400.
                val px = (rx * containerW).toInt()
                val py = (ry * containerH).toInt()

                val lp = FrameLayout.LayoutParams(
                    (rw * containerW).toInt(),
                    (rh * containerH).toInt()
                ).apply {
                    leftMargin = px
                    topMargin  = py
                }

                // Unknown or missing types reach the empty else branch and add nothing.
                when (el.optString("type")) {

                    "bg" -> {
                        val v = View(activity)
                        v.layoutParams = lp
                        val d = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                        // Without a readable image the background falls back to plain white.
                        if (d != null) v.background = d else v.setBackgroundColor(Color.WHITE)
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                    }

                    "stars" -> {
                        // A null starRating adds no view, so no star rating view is registered
                        // with the ad view.
                        val r = ad.starRating
                        if (r != null) {
                            val v = TextView(activity).apply {
                                layoutParams = lp
                                setIncludeFontPadding(false); setMaxLines(1)
                                setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                                // Locale.US fixes the decimal point, so a 4.5 rating renders as
                                // "4.5 ★" whatever the device locale is.
                                text = String.format(Locale.US, "%.1f ★", r)
                                // Auto-sizes in px from 6 up to the view height, with a floor of
                                // 8, in steps of 1, so the text fills the row height.
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                            this, 6, lp.height.coerceAtLeast(8),
                                            1, TypedValue.COMPLEX_UNIT_PX)
                            }

                            placeInView(lp,adView, rx, ry, rw, rh, v)
                            adView.starRatingView = v
                        }
                    }

                    "media" -> {
                        val mediaV = MediaView(activity)
                        val mask = el.optString("maskImage")
                        // The mask is skipped for video content and when the mask file cannot be
                        // decoded; in both cases the bare MediaView takes the element's rect.
                        val hasVideo = ad.mediaContent?.hasVideoContent() == true
                        val useMask = mask.isNotEmpty() && !hasVideo
                        val shown: View = if (useMask) {
                            val bmp = cachedBitmap(mask, lp.width, lp.height)
                            if (bmp != null) {
                                // The MediaView fills the mask wrapper and the wrapper gets the
                                // element's rect, but the inner MediaView is what is registered
                                // with the ad view.
                                NativeMaskedFrameLayout(activity, bmp).apply {
                                    mediaV.layoutParams = FrameLayout.LayoutParams(MATCH, MATCH)
                                    addView(mediaV)
                                }
                            } else mediaV
                        } else mediaV
                        shown.layoutParams = lp
                        placeInView(lp,adView, rx, ry, rw, rh, shown)
                        adView.mediaView = mediaV
                    }

                    "icon" -> {
                        val v = ImageView(activity)
                        v.layoutParams = lp
                        v.scaleType = ImageView.ScaleType.FIT_CENTER
                        val drawable = ad.icon?.drawable
                        // A missing icon hides the view, but it is still registered as the icon
                        // view.
                        if (drawable != null) v.setImageDrawable(drawable) else v.visibility = View.GONE
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                        adView.iconView = v
                    }

                    "headline" -> {
                        val v = textView(activity, sty)
                        v.layoutParams = lp; v.text = ad.headline
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                        adView.headlineView = v
                    }

                    "body" -> {
                        val v = textView(activity, sty)
                        v.layoutParams = lp
                        // A null body hides the view while keeping it registered as the body view.
                        if (ad.body != null) v.text = ad.body else v.visibility = View.GONE
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                        adView.bodyView = v
                    }

                    "cta" -> {
                        // The CTA is an image when backgroundImage decodes; otherwise it gets a
                        // filled pill with corners at half its height, and only the pill is kept
                        // for later resizing.
                        val v = ImageView(activity).apply {
                            layoutParams = lp
                            isClickable = true
                        }
                        val cd = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                        if (cd != null) {
                            v.scaleType = ImageView.ScaleType.FIT_CENTER
                            v.setImageDrawable(cd)
                        } else {
                            val pill = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                setColor(Color.parseColor("#0C56CF"))
                                cornerRadius = lp.height / 2f
                            }
                            v.background   = pill
                            ctaPill        = pill
                            // If several cta elements fall back to a pill, the last one's pill and
                            // height fraction overwrite the earlier ones.
                            ctaRectH       = rh
                        }
                        ctaView     = v
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                    }

                    "divider" -> {
                        val v = View(activity)
                        v.layoutParams = lp
                        v.setBackgroundColor(Color.parseColor("#22000000"))
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                    }

                    "adBadge" -> {
                        val d = loadDrawable(res, el.optString("backgroundImage"), lp.width, lp.height)
                        if (d != null) {
                            val v = ImageView(activity).apply {
                                layoutParams = lp
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                setImageDrawable(d)
                            }
                            placeInView(lp,adView, rx, ry, rw, rh, v)
                        } else {
                            // Text badge fallback: style text, textColor and bgColor replace the
                            // defaults only when non-empty, and a malformed color string becomes
                            // white through parseColor().
                            val badgeText = sty?.optString("text")?.takeIf { it.isNotEmpty() } ?: "Ad"
                            val badgeColor = sty?.optString("textColor")?.takeIf { it.isNotEmpty() }?.let { parseColor(it) }
                                ?: Color.parseColor("#222222")
                            val bgColor = sty?.optString("bgColor")?.takeIf { it.isNotEmpty() }?.let { parseColor(it) }
                                ?: Color.parseColor("#FFCC66")
                            val v = TextView(activity).apply {
                                layoutParams = lp
                                text = badgeText
                                setTextColor(badgeColor)
                                setTypeface(typeface, Typeface.BOLD)
                                includeFontPadding = false; setMaxLines(1)
                                gravity = Gravity.CENTER
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    setColor(bgColor)
                                    cornerRadius = 3f * res.displayMetrics.density
                                }
                                // Caps the auto-size maximum at 60% of the badge height, with a
                                // floor of 8 px.
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                    this, 6, (lp.height * 0.6f).toInt().coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_PX)
                            }
                            placeInView(lp, adView, rx, ry, rw, rh, v)
                        }
                        // Any adBadge element, image or text, stops the default badge from being
                        // added after the loop.
                        hasAdBadge = true
                    }

                    "ctaText" -> {
                        val v = textView(activity, sty)
                        v.layoutParams = lp
                        // A null callToAction shows empty text; the label neither clicks nor takes
                        // focus, so it does not consume taps itself.
                        v.text         = ad.callToAction ?: ""
                        v.isClickable  = false
                        v.isFocusable  = false
                        ctaTextView = v
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                    }

                    "adChoices" -> {
                        // The AdChoices view is placed from the template and registered with the
                        // ad view.
                        val v = AdChoicesView(activity).apply { layoutParams = lp }
                        placeInView(lp,adView, rx, ry, rw, rh, v)
                        adView.adChoicesView = v
                    }
                    else -> {}
                }
            }
        }

        // Đăng ký CTA với AdMob để nhận click; ưu tiên nút "cta", không có thì dùng "ctaText".
        if (ctaView != null) adView.setCallToActionView(ctaView)
        else if (ctaTextView != null) adView.setCallToActionView(ctaTextView)

        // Thêm badge "Ad" mặc định nếu template chưa có phần tử adBadge.
        if (!hasAdBadge) addAdBadge(activity, adView)

        // The returned view is not yet bound to the ad; show() calls setNativeAd later.
        return adView
    }

    /** Gắn view vào adView và ghi rect tương đối (x, y, w, h theo container) để applyPendingMove() scale lại. */
    private fun placeInView(
        lp: FrameLayout.LayoutParams, adView: NativeAdView, rx: Float, ry: Float,
        rw: Float, rh: Float, view: View
    ) {
        // Every placed view is recorded for rescaling, including a mask wrapper instead of the
        // MediaView inside it.
        view.layoutParams = lp
        adView.addView(view)
        movables += Movable(view,rx,ry,rw,rh)
    }

    // ── Ad badge mặc định ────────────────────────────────────────────────────

    private fun dp(a: Activity, v: Float): Int = (v * a.resources.displayMetrics.density).toInt()

    /**
     * The default badge uses wrap-content with dp and sp sizes at the top-end corner. It is not
     * added to movables, so it keeps its size and offset when the container resizes.
     */
    private fun addAdBadge(activity: Activity, adView: NativeAdView) {
        val tv = TextView(activity).apply {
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
        }
        tv.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dp(activity, 6f); rightMargin = dp(activity, 6f)
        }
        adView.addView(tv)
    }

    // ── Text / drawable helpers ──────────────────────────────────────────────

    /** TextView theo style JSON: màu chữ, cỡ chữ tối đa (auto-size, px) và căn lề. */
    private fun textView(ctx: Context, style: JSONObject?): TextView {
        // Without a style, the TextView keeps the default color, size and gravity.
        val tv = TextView(ctx)
        tv.setIncludeFontPadding(false)
        var sizePx = 0
        if (style != null) {
            val c = style.optString("textColor")
            if (c.isNotEmpty()) tv.setTextColor(parseColor(c))
            // fontSize is read as px. A missing or zero value leaves auto-size off, and a positive
            // value up to 6 is raised to 7 so the maximum stays above the 6 px minimum.
            sizePx = style.optDouble("fontSize", 0.0).toFloat().toInt()
            val align = style.optString("align", "left")
            // Only center and right are recognised; any other align value gives START, and every
            // case adds vertical centering.
            val gravity = if (align == "center") Gravity.CENTER else if (align == "right") Gravity.END else Gravity.START
            tv.gravity = gravity or Gravity.CENTER_VERTICAL
        }
        if (sizePx > 0) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv, 6, if (sizePx <= 6) 7 else sizePx, 1, TypedValue.COMPLEX_UNIT_PX
            )
        }
        return tv
    }

    /** Giải mã trước các bitmap (backgroundImage/maskImage) vào cache theo kích thước đích. */
    private fun prewarmBitmaps(root: JSONObject, containerW: Int, containerH: Int) {
        // Uses the same image key per type and the same pixel size as buildAdView, so the cache
        // keys match and the UI thread gets hits. Exceptions are logged and skipped, and
        // buildAdView then tries the decode again.
        val elements = root.optJSONArray("elements") ?: return
        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            val rect = el.optJSONObject("rect") ?: continue
            val path = when (el.optString("type")) {
                "bg", "cta", "adBadge" -> el.optString("backgroundImage")
                "media" -> el.optString("maskImage")
                else -> ""
            }
            if (path.isEmpty()) continue
            val w = (rect.optDouble("w", 0.0).toFloat() * containerW).toInt()
            val h = (rect.optDouble("h", 0.0).toFloat() * containerH).toInt()
            try { cachedBitmap(path, w, h) } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "prewarm bitmap lỗi [$path]: ${e.message}")
            }
        }
    }

    /**
     * Example: a 2000x1000 source with a 400x300 target gives s 2 (1000x500); s 4 would give
     * 500x250, which fails the height test, so 2 is returned. Any non-positive size returns 1, a
     * full-size decode.
     */
    private fun sampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        var s = 1
        if (srcW <= 0 || srcH <= 0 || reqW <= 0 || reqH <= 0) return s
        // Downsample theo lũy thừa 2 mà vẫn không nhỏ hơn kích thước đích.
        while (srcW / (s * 2) >= reqW && srcH / (s * 2) >= reqH) s *= 2
        return s
    }

    /** Giải mã ảnh từ file với inSampleSize hợp kích thước đích, có cache; null nếu không đọc được. */
    private fun cachedBitmap(path: String, reqW: Int, reqH: Int): Bitmap? {
        // For a missing file lastModified() is 0 and the bounds decode finds no size, so null is
        // returned and nothing is cached.
        val mod = File(path).lastModified() // đổi file trên đĩa → re-key → nạp mới
        val key = "$path:$mod:${reqW}x${reqH}"
        bitmapCache[key]?.let { return it }
        // The first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        val w = bounds.outWidth; val h = bounds.outHeight
        if (w <= 0 || h <= 0) return null
        val sample = sampleSize(w, h, reqW, reqH)
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The second pass decodes at the chosen power-of-two sample, so the bitmap is never
        // downsampled below the target size.
        val bmp = BitmapFactory.decodeFile(path, opts) ?: return null
        // Bỏ các bản cũ cùng path nhưng lastModified khác.
        val prefix = "$path:"
        val current = "$path:$mod:"
        // Only keys for this path with a different timestamp are removed; other target sizes for
        // the current timestamp stay cached.
        val stale = bitmapCache.keys.filter { it.startsWith(prefix) && !it.startsWith(current) }
        for (k in stale) bitmapCache.remove(k)
        bitmapCache[key] = bmp
        return bmp
    }

    /**
     * A null or empty path, an unreadable file or an undecodable image all give null, and callers
     * then use their own fallbacks.
     */
    private fun loadDrawable(res: Resources, path: String?, reqW: Int, reqH: Int): Drawable? {
        if (path.isNullOrEmpty()) return null
        val bmp = cachedBitmap(path, reqW, reqH) ?: return null
        // BitmapDrawable tham chiếu thẳng bitmap đã cache.
        return BitmapDrawable(res, bmp)
    }

    /**
     * Example: "FF000080" in RGBA becomes "#80FF0000". Six-digit values are used as they are, and
     * other lengths or invalid digits give white.
     */
    private fun parseColor(hex: String): Int {
        return try {
            val h = hex.trim().removePrefix("#")
            when (h.length) {
                6 -> Color.parseColor("#$h")
                8 -> // RGBA → ARGB Android
                    Color.parseColor("#${h.substring(6, 8)}${h.substring(0, 2)}${h.substring(2, 4)}${h.substring(4, 6)}")
                else -> Color.WHITE
            }
        } catch (e: Exception) { Color.WHITE }
    }

    private fun removeOverlay(decorView: ViewGroup) {
        // Finds the overlay by tag, so this works after stopTracking() has cleared the field, and
        // does nothing when no overlay is attached.
        val old = decorView.findViewWithTag<View>(TAG_OVERLAY) ?: return
        decorView.removeView(old)
        destroyAdView(old)
    }

    private fun destroyAdView(overlay: View) {
        // Only the first NativeAdView child is destroyed; callers destroy the bound ad themselves.
        if (overlay is ViewGroup) {
            for (i in 0 until overlay.childCount) {
                val child = overlay.getChildAt(i)
                if (child is NativeAdView) { child.destroy(); break }
            }
        }
    }

    /**
     * Exceptions from reading UnityPlayer.currentActivity are logged and mapped to null, which
     * callers treat as having no activity.
     */
    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }

    /** View con cùng rect tương đối (x, y, w, h theo tỉ lệ container). */
    private class Movable(val view: View, val x: Float, val y: Float, val w: Float, val h: Float)
}
