/*
 * Shows native ads as a full-screen overlay on the Unity activity's decor view, in three modes:
 * fixed-layout rounds (start), a per-round layout plan (showInterstitialPlan), and a swipeable
 * pager sequence (showInterstitialSequence). Each public entry point checks pool counts on the
 * calling thread and returns false when too few ads are loaded. Otherwise it posts the setup to
 * the UI thread and returns true. The setup pauses loading, fills the shared seq* state, attaches
 * the overlay, registers a lifecycle watcher and opens a session; an exception tears everything
 * down and reports a failure. Rounds advance through timers on one main-looper Handler, while
 * sequences follow pager callbacks. hideInterstitial and teardown cancel all timers and reset all
 * state. A separate opaque black chain cover can be kept over the decor across a pause and resume.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.io.IOException

object NativeFADisplay {

    private const val TAG = "NativeFADisplay"
    /**
     * Tag of the opaque cover view; addChainCover looks it up so each decor view holds at most one
     * cover.
     */
    private const val TAG_CHAIN_COVER = "NativeAdChainCover"
    /**
     * Tag on the overlay root; teardown and removeInterstitial find the overlay by this tag, not
     * through overlayView, so an overlay left by an earlier show is still found and removed.
     */
    const val TAG_INTERSTITIAL = "NativeAdInterstitial"

    /**
     * Only the starting value of seqWaitSeconds and seqNextDelaySeconds; every show overwrites
     * both.
     */
    const val AUTO_ADVANCE_SECONDS = 5
    /**
     * Used by showInterstitialSequence when closeAfterSeconds is zero or negative.
     */
    const val SEQUENCE_CLOSE_DEFAULT_SECONDS = 15

    /**
     * Overlay root, non-null only while a show is on screen; the lifecycle watcher ignores events
     * while it is null.
     */
    private var overlayView:     ViewGroup? = null
    /**
     * Frame that round layouts are drawn into; in split mode it is the main host inside the split
     * layout, not the whole overlay.
     */
    private var adHolderView:    FrameLayout? = null
    /**
     * Zero-based index of the current round or page; the last one is seqTotal - 1.
     */
    private var seqIndex:          Int = 0
    private var seqTotal:          Int = 0
    /**
     * Seconds each round waits, with a progress bar, before its arrow or close button appears.
     */
    private var seqWaitSeconds:    Int = AUTO_ADVANCE_SECONDS
    /**
     * Delay after the wait before a round advances by itself; a negative value turns off
     * auto-advance and leaves only the arrow.
     */
    private var seqNextDelaySeconds: Int = AUTO_ADVANCE_SECONDS
    /**
     * Layout kind for each round; showRoundAt falls back to LAYOUT_SINGLE for an index past its
     * end.
     */
    private var seqPlan:           IntArray = intArrayOf()
    /**
     * Ads allocated per round, read only when seqPlanMode is true.
     */
    private var seqRoundAds:       List<List<NativeFAManager.PoolAd>> = emptyList()
    private var seqPlanMode:       Boolean = false
    /**
     * A non-zero layout resource here is used for every round, ahead of all other layout choices.
     */
    private var seqLayoutOverride: Int = 0
    /**
     * Activity that owns the overlay; hideInterstitial prefers it to the current activity, so
     * teardown hits the decor the overlay was added to.
     */
    private var seqActivity:       Activity? = null
    private var lifecycleCb:       Application.ActivityLifecycleCallbacks? = null

    /**
     * translationZ for the overlay, so it draws above decor children with a lower elevation.
     */
    private const val FA_OVERLAY_Z = 100f

    /**
     * At most one pending resume watcher for the cover; watchCoverResume stores it,
     * disarmChainCover unregisters it.
     */
    private var chainCoverCb: Application.ActivityLifecycleCallbacks? = null

    /**
     * Written by armCoverOnClose, possibly off the UI thread, and read on the UI thread in
     * hideInterstitial; every show entry clears it, so arming must come after the show call.
     */
    @Volatile
    private var holdCoverOnClose = false

    /**
     * In chain mode, the cover stays this long after the activity resumes.
     */
    private const val CHAIN_COVER_AFTER_RESUME_MS = 2000L

    /**
     * Upper bound on how long any cover stays; chainCoverTimeout removes it after this.
     */
    private const val CHAIN_COVER_HARD_CAP_MS = 60000L

    /**
     * All timers go through this handler; removeCallbacksAndMessages(null) in teardown,
     * showRoundAt, advanceToNext and onStoreReturn also drops chainCoverTimeout and the sequence
     * runnables.
     */
    private val seqHandler = Handler(Looper.getMainLooper())

    /**
     * One Runnable instance, so removeCallbacks can cancel exactly this timeout.
     */
    private val chainCoverTimeout = Runnable { removeChainCover() }

    /**
     * True while a pager sequence is showing; it picks the sequence branch on store returns and in
     * the lifecycle watcher.
     */
    internal var sequenceMode: Boolean = false
    /**
     * Ads behind the pager pages, index for index.
     */
    private var seqAds:        List<NativeFAManager.PoolAd> = emptyList()
    private var seqPager:      FASequencePager? = null
    private var seqDots:       LinearLayout?    = null
    /**
     * Zero turns off automatic paging.
     */
    private var seqAutoNextMs: Long = 0L
    /**
     * Due time of the close button on the uptime clock, because postAtTime measures against
     * SystemClock.uptimeMillis.
     */
    private var seqCloseAt:    Long = 0L
    /**
     * Guards showSequenceClose so the button is set up once per show.
     */
    private var seqCloseShown: Boolean = false

    /**
     * Each settled page reposts this through onSequencePage, so one post moves the pager one page.
     */
    private val seqAutoNext = Runnable {
        seqPager?.next()
    }
    private val seqShowClose = Runnable { showSequenceClose() }

    /**
     * Indices of pages that settled; its size is the completed count reported when the sequence
     * closes.
     */
    private val seqViewed = mutableSetOf<Int>()

    /**
     * Indices already bound, so bindAround binds each page at most once per sequence.
     */
    private val seqBound = mutableSetOf<Int>()

    /**
     * elapsedRealtime when the sequence was built; zero means no sequence, which gives a reported
     * duration of 0.
     */
    private var seqStartAt:  Long = 0L
    /**
     * Stays external unless the sequence close button sets it to user before hiding.
     */
    private var seqClosedBy: String = CLOSED_BY_EXTERNAL

    /**
     * Plain round show with no layout override and no target network; false means nothing was
     * queued.
     */
    fun showInterstitial(
        closeAfterSeconds: Int,
        nextAdDelaySeconds: Int,
        roundCount: Int,
        layoutKind: Int
    ): Boolean = start(closeAfterSeconds, nextAdDelaySeconds, roundCount, layoutKind)

    /**
     * Picks the orientation variant of the same layout pair.
     */
    private fun metaLayout(isLandscape: Boolean): Int =
        if (isLandscape) R.layout.admob_native_fa_landscape_meta
        else R.layout.admob_native_fa_portrait_meta

    /**
     * The when only splits by network name; for any value the result is metaLayout for the
     * orientation.
     */
    private fun layoutForNetwork(network: String, isLandscape: Boolean): Int = when (network) {
        "facebook" -> metaLayout(isLandscape)
        else -> metaLayout(isLandscape)
    }

    /**
     * Shows rounds of one ad each from a single network, in the layout layoutForNetwork picks;
     * start does the pool checks and clears holdCoverOnClose.
     */
    fun showInterstitialTarget(
        network: String,
        closeAfterSeconds: Int,
        nextAdDelaySeconds: Int,
        roundCount: Int
    ): Boolean {
        // The activity is read here only for its orientation; start fetches it again.
        val activity = currentActivity() ?: return false
        val targetNetwork = NativeFAManager.normalizeNetwork(network)
        // An empty normalized name means no usable network, so this returns before any state
        // changes.
        if (targetNetwork.isEmpty()) {
            if (WLog.enabled) Log.w(TAG, "showInterstitialTarget: chưa chỉ định network")
            return false
        }
        val isLandscape =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val layout = layoutForNetwork(targetNetwork, isLandscape)
        if (WLog.enabled) Log.d(TAG, "showInterstitialTarget($targetNetwork): $roundCount lượt × 1 ad, layout target ${if (isLandscape) "ngang" else "dọc"}")
        // With a non-empty target, start skips the split check and treats the round as non-duo, so
        // its pool count is the number of ads from this network.
        return start(closeAfterSeconds, nextAdDelaySeconds, roundCount, NativeFAManager.LAYOUT_SINGLE, layout, targetNetwork)
    }

    /**
     * Parses the plan into per-round layout kinds and shows it only when the pool has enough ads
     * for every slot and enough common ads for the duo slots. Otherwise it returns false so the
     * caller can fall back, for example when a plan needs 4 ads and only 3 are loaded.
     */
    @Throws(IOException::class)
    fun showInterstitialPlan(
        closeAfterSeconds: Int,
        nextAdDelaySeconds: Int,
        plan: String
    ): Boolean {

        // Clears a cover armed for an earlier show, so it does not carry into this one.
        holdCoverOnClose = false
        val kinds = NativeFAManager.parsePlan(plan)
        if (kinds.isEmpty()) {
            if (WLog.enabled) Log.w(TAG, "showInterstitialPlan: plan '$plan' không dùng được")
            return false
        }
        val activity = currentActivity() ?: return false

        val needed = NativeFAManager.slotsOfPlan(kinds)
        val needCommon = NativeFAManager.duoSlotsOfPlan(kinds)
        val loaded = NativeFAManager.getLoadedCount()
        val common = NativeFAManager.getCommonCount()
        if (loaded < needed || common < needCommon) {
            if (WLog.enabled) Log.w(TAG, "Plan ${kinds.joinToString(",")} cần $needed ad ($needCommon ad thường cho ô duo), pool chỉ có $loaded ad ($common ad thường) -> nhường tầng dưới")
            return false
        }
        if (WLog.enabled) Log.d(TAG, "showInterstitialPlan: plan ${kinds.joinToString(",")} — ${kinds.size} lượt, $needed ad")

        activity.runOnUiThread {
            // The show state is set here on the UI thread, so a hideInterstitial queued just before
            // this show tears down the earlier show and not this one. Every return false above
            // happens before this block, so there is nothing to undo. From here on,
            // hideInterstitial or the catch block resumes loading.
            NativeFAManager.pauseLoading()

            // sequenceMode false sends store returns and lifecycle events down the round path.
            sequenceMode      = false
            seqLayoutOverride = 0
            // seqRoundAds stays empty until allocate runs, after the session has begun.
            seqPlan           = kinds
            seqPlanMode       = true
            seqRoundAds       = emptyList()
            seqTotal          = kinds.size
            seqIndex          = 0
            seqWaitSeconds    = closeAfterSeconds
            seqNextDelaySeconds = nextAdDelaySeconds
            seqActivity       = activity

            // The click hook sets the flag; the lifecycle watcher reads it on the next pause to
            // detect a trip to the store.
            adWasClicked = false
            NativeFAManager.adClickHook = { adWasClicked = true }

            try {
                attachOverlay(activity)

                NativeFAManager.notifyInterstitialOpened()
                registerStoreReturnWatcher(activity)
                NativeFAManager.beginShowSession()

                // allocate runs only after beginShowSession, and showRoundAt(0) reads seqRoundAds
                // in plan mode, so this order must hold.
                seqRoundAds = NativeFAManager.allocate(kinds)
                showRoundAt(0)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Error showing plan interstitial: ${e.message}", e)
                // Teardown first clears the overlay and state, then the session is ended and
                // loading resumed, the same steps hideInterstitial takes when nothing is showing.
                teardown(activity)
                NativeFAManager.endShowSession()
                NativeFAManager.resumeLoading()
                NativeFAManager.notifyInterstitialFailed("Interstitial error: ${e.message}")
            }
        }
        // True only means the show was queued; later errors are reported through
        // notifyInterstitialFailed.
        return true
    }

    private fun start(
        closeAfterSeconds: Int,
        nextAdDelaySeconds: Int,
        roundCount: Int,
        layoutKind: Int,
        layoutOverride: Int = 0,
        targetNetwork: String = ""
    ): Boolean {

        holdCoverOnClose = false
        val activity = currentActivity() ?: return false

        // Layout kind 3 without a target network shows the split layout with a bottom strip
        val split = layoutKind == NativeFAManager.LAYOUT_SPLIT && targetNetwork.isEmpty()
        // The split layout needs at least one main round next to its strip, so a roundCount of 0
        // becomes 1 here.
        val effectiveRounds = if (split) maxOf(1, roundCount) else roundCount
        // Split readiness is checked by isReadyFor alone; the pool count below is still taken from
        // the layout's slot count.
        if (split && !NativeFAManager.isReadyFor(layoutKind, effectiveRounds)) {
            if (WLog.enabled) Log.w(TAG, "Layout split chưa đủ ad cho $effectiveRounds lượt + dải dưới (pool ${NativeFAManager.getLoadedCount()}, ad thường ${NativeFAManager.getCommonCount()}) -> nhường tầng dưới")
            return false
        }

        // The pool count used depends on the mode: the target network's count, the common count
        // for duo rounds with no target, or else everything loaded.
        val slotsPerRound = NativeFAManager.slotsOf(layoutKind)
        val isDuo = targetNetwork.isEmpty() && slotsPerRound >= 2
        val poolAvail = if (targetNetwork.isNotEmpty())
            NativeFAManager.getNetworkCount(targetNetwork)
        else if (isDuo)
            NativeFAManager.getCommonCount()
        else
            NativeFAManager.getLoadedCount()

        if (poolAvail < 1) {
            if (targetNetwork.isNotEmpty()) {
                if (WLog.enabled) Log.w(TAG, "Pool ${NativeFAManager.getLoadedCount()} ad nhưng không có ad nào của $targetNetwork")
            } else if (isDuo) {
                if (WLog.enabled) Log.w(TAG, "Pool ${NativeFAManager.getLoadedCount()} ad nhưng không có ad thường nào cho duo")
            } else {
                if (WLog.enabled) Log.w(TAG, "No ad ready. Call loadFATriple() from Unity first.")
            }
            return false
        }
        // Integer division gives the number of full rounds; for example 5 ads with 2 slots give 2
        // rounds, and 1 ad with 2 slots gives 0, so the show is refused.
        val maxRounds = poolAvail / slotsPerRound
        if (maxRounds < 1) {
            if (WLog.enabled) Log.w(TAG, "Pool $poolAvail ad không đủ 1 lượt của layout $layoutKind (${slotsPerRound} ô)")
            return false
        }

        activity.runOnUiThread {
            // The show state is set here on the UI thread, so a hideInterstitial queued just before
            // this show tears down the earlier show and not this one.
            NativeFAManager.pauseLoading()

            sequenceMode = false
            seqLayoutOverride = layoutOverride
            // A request outside 1..maxRounds, such as 0 or 7 when 2 rounds fit, becomes maxRounds,
            // so a count of zero or less means as many rounds as the pool allows.
            seqTotal       = if (effectiveRounds in 1..maxRounds) effectiveRounds else maxRounds
            // In this mode every round uses the same layout kind.
            seqPlan        = IntArray(seqTotal) { layoutKind }
            seqRoundAds    = emptyList()
            seqPlanMode    = false
            seqIndex       = 0
            seqWaitSeconds = closeAfterSeconds
            seqNextDelaySeconds = nextAdDelaySeconds
            seqActivity    = activity

            adWasClicked = false
            NativeFAManager.adClickHook = { adWasClicked = true }

            try {
                // With split true, attachOverlay inflates the split layout and returns its main
                // host.
                attachOverlay(activity, split)

                NativeFAManager.notifyInterstitialOpened()
                registerStoreReturnWatcher(activity)

                // A split show takes its ads from beginSplitSession and gives the slice to the
                // strip on the overlay root; beginShowSession is not called on this path.
                if (split) {
                    val slice = NativeFAManager.beginSplitSession(seqTotal)
                    overlayView?.let { NativeFAStripDisplay.attach(activity, it, slice, NativeFAManager.getStripAutoNextMs()) }
                } else {

                    NativeFAManager.beginShowSession(targetNetwork, isDuo)
                }

                showRoundAt(0)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Error showing interstitial: ${e.message}", e)
                teardown(activity)
                NativeFAManager.endShowSession()
                NativeFAManager.resumeLoading()
                NativeFAManager.notifyInterstitialFailed("Interstitial error: ${e.message}")
            }
        }
        return true
    }

    private fun attachOverlay(activity: Activity, split: Boolean = false): FrameLayout {
        // The cast assumes the decor view is a ViewGroup; a failure here throws into the caller's
        // catch block.
        val decorView = activity.window.decorView as ViewGroup

        val overlay = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

            // ARGB value: black with an alpha of 0xCC, so the game stays dimly visible behind the
            // ad.
            setBackgroundColor(0xCC000000.toInt())

            // Clickable with an empty listener, so touches on the dim area are consumed and do not
            // reach the game; descendants cannot take focus.
            isClickable  = true
            isFocusable  = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            tag          = TAG_INTERSTITIAL

            translationZ = FA_OVERLAY_Z
            // A null outline provider stops translationZ from casting a shadow.
            outlineProvider = null

            setOnClickListener { }
        }

        val host: FrameLayout
        if (split) {
            val isLandscape =
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val splitLayout =
                if (isLandscape) R.layout.admob_native_fa_landscape_split
                else R.layout.admob_native_fa_portrait_split
            // Inflating without attaching, then calling addView, keeps the layout params from the
            // layout file.
            val view = LayoutInflater.from(activity).inflate(splitLayout, overlay, false)
            overlay.addView(view)
            // The variable is non-null while findViewById returns a platform type, so a missing
            // host id throws here instead of failing later.
            host = view.findViewById<FrameLayout>(R.id.ad_split_main_host)
        } else {
            host = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            }
            overlay.addView(host)
        }

        // The new overlay is fully built before the old tagged overlay is removed and its ad views
        // destroyed.
        removeInterstitial(decorView)
        decorView.addView(overlay)

        if (WLog.enabled) Log.d(TAG, "overlay gắn vào decor ${decorView.width}x${decorView.height}")

        // The new overlay replaces any chain cover still on screen
        seqHandler.removeCallbacks(chainCoverTimeout)
        decorView.findViewWithTag<View>(TAG_CHAIN_COVER)?.let { decorView.removeView(it) }

        overlayView  = overlay
        adHolderView = host
        return host
    }

    /**
     * Shows all live common-session ads as pager pages with dots, optional auto-paging and a close
     * button that appears after closeAfterSeconds. Returns false when the common count is below
     * the floor from requiredAds(maxAds).
     */
    fun showInterstitialSequence(
        autoNextSeconds: Int,
        maxAds: Int,
        closeAfterSeconds: Int
    ): Boolean {

        holdCoverOnClose = false
        val activity = currentActivity() ?: return false

        val common = NativeFAManager.getCommonCount()
        val requiredAds = requiredAds(maxAds)
        if (common < requiredAds) {
            if (WLog.enabled) Log.w(TAG, "Sequence: lát chung $common ad, chưa tới sàn $requiredAds -> nhường tầng dưới (pool ${NativeFAManager.getLoadedCount()}, target ${NativeFAManager.getTargetCount()})")
            return false
        }

        // For example, closeAfterSeconds 0 gives the default of 15 seconds.
        val closeSec    = if (closeAfterSeconds > 0) closeAfterSeconds else SEQUENCE_CLOSE_DEFAULT_SECONDS

        activity.runOnUiThread {
            // The show state is set here on the UI thread, so a hideInterstitial queued just before
            // this show tears down the earlier show and not this one.
            NativeFAManager.pauseLoading()

            sequenceMode    = true
            seqActivity     = activity
            // A negative or zero value gives 0 ms, which turns off automatic paging.
            seqAutoNextMs   = (if (autoNextSeconds > 0) autoNextSeconds else 0) * 1000L

            adWasClicked = false
            NativeFAManager.adClickHook = { adWasClicked = true }

            try {
                val host = attachOverlay(activity)

                NativeFAManager.notifyInterstitialOpened()
                registerStoreReturnWatcher(activity)
                // The session leaves out target-network ads, matching the common count checked
                // above.
                NativeFAManager.beginShowSession(excludeTarget = true)

                // The session can hold fewer ads than the pool count checked earlier. The overlay
                // is already attached at that point, so hideInterstitial reports this as a close,
                // not a failure.
                if (!buildSequence(activity, host, maxAds)) {
                    hideInterstitial()
                    return@runOnUiThread
                }

                seqCloseShown = false
                // The close button shows at this time, unless a store return brings it earlier.
                seqCloseAt    = SystemClock.uptimeMillis() + closeSec * 1000L
                seqHandler.postAtTime(seqShowClose, seqCloseAt)

            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Error showing sequence: ${e.message}", e)
                teardown(activity)
                NativeFAManager.endShowSession()
                NativeFAManager.resumeLoading()
                NativeFAManager.notifyInterstitialFailed("Sequence error: ${e.message}")
            }
        }
        return true
    }

    private fun buildSequence(activity: Activity, host: FrameLayout, maxAds: Int): Boolean {
        // The counters are reset before the early return, so a refused build leaves no stale stats
        // for hideInterstitial.
        seqViewed.clear(); seqTotal = 0; seqStartAt = 0L; seqClosedBy = CLOSED_BY_EXTERNAL
        val ads = NativeFAManager.liveSessionAds()

        val requiredAds = requiredAds(maxAds)
        if (ads.size < requiredAds) {
            if (WLog.enabled) Log.w(TAG, "Sequence: phiên chỉ còn ${ads.size} ad, cần sàn $requiredAds -> bỏ show")
            return false
        }

        val isLandscape =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val seqLayout = if (isLandscape) R.layout.admob_native_fa_landscape_sequence
        else R.layout.admob_native_fa_portrait_sequence
        val pageLayout = if (isLandscape) R.layout.admob_native_fa_landscape_sequence_page
        else R.layout.admob_native_fa_portrait_sequence_page

        val root = LayoutInflater.from(activity).inflate(seqLayout, host, false)
        val pager = FASequencePager(activity, isLandscape)
        root.findViewById<FrameLayout>(R.id.ad_seq_pager_host)
            .addView(pager, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val inflater = LayoutInflater.from(activity)
        for (ad in ads) {
            // Each page layout's root must be a NativeAdView; otherwise the cast throws into the
            // caller's catch block.
            val page = inflater.inflate(pageLayout, pager, false) as NativeAdView
            pager.addPage(page)
        }

        // Ad views from whatever the host held before are destroyed before the host is cleared.
        for (i in 0 until host.childCount) NativeFAManager.destroyAdViewsIn(host.getChildAt(i))
        host.removeAllViews()
        host.addView(root)

        seqAds = ads; seqPager = pager
        seqDots = root.findViewById(R.id.ad_seq_dots)
        seqIndex = 0; seqTotal = ads.size
        seqStartAt = SystemClock.elapsedRealtime()
        seqBound.clear()

        // Pages are bound lazily: at first only pages 0 and 1, then the neighbours of each settled
        // page.
        bindAround(0)
        buildDots(activity, ads.size)

        // A drag cancels the pending auto-next; a settled page reposts it through onSequencePage.
        pager.setListener(object : FASequencePager.Listener {
            override fun onDragStart() { seqHandler.removeCallbacks(seqAutoNext) }
            override fun onPageSettled(index: Int) = onSequencePage(index)
        })

        // Posted so page 0 is registered after layout; the identity check skips it if this
        // sequence was torn down or replaced before it runs.
        root.post { if (seqPager === pager) onSequencePage(0) }

        if (WLog.enabled) Log.d(TAG, "Sequence ${if (isLandscape) "ngang" else "dọc"}: ${ads.size} ad, tự next sau ${seqAutoNextMs}ms")
        return true
    }

    // Binds the page at index and its neighbours, each at most once
    private fun bindAround(index: Int) {
        val pager = seqPager ?: return
        // For index 0 the loop tries -1, 0 and 1; -1 is out of range, and add returns false for
        // indices already bound.
        for (j in (index - 1)..(index + 1)) {
            if (j !in seqAds.indices || !seqBound.add(j)) continue
            NativeFAManager.bindPage(seqAds[j], pager.pageAt(j) as NativeAdView)
        }
    }

    /**
     * Handles every page settle, including page 0 from the post in buildSequence. It records and
     * marks the page, binds its neighbours, moves the dots, registers the page's ad view and
     * reschedules auto-next.
     */
    internal fun onSequencePage(index: Int) {
        val pager = seqPager ?: return
        if (index !in seqAds.indices) return
        seqIndex = index
        seqViewed.add(index)
        // Cleared so a click made on an earlier page is not read as a store trip from this page.
        adWasClicked = false
        bindAround(index)
        updateDots(index)
        NativeFAManager.registerPage(seqAds[index], pager.pageAt(index) as NativeAdView)
        scheduleSequenceNext()
    }

    internal fun scheduleSequenceNext() {
        // Removing first keeps at most one auto-next pending.
        seqHandler.removeCallbacks(seqAutoNext)

        // The last page never auto-advances; with seqTotal 4, index 3 posts nothing.
        if (seqAutoNextMs > 0 && seqIndex < seqTotal - 1) {
            seqHandler.postDelayed(seqAutoNext, seqAutoNextMs)
        }
    }

    private fun buildDots(activity: Activity, count: Int) {
        // Each page gets one plain View, sized and styled later by updateDots; the dots are hidden
        // when there is a single page.
        val dots = seqDots ?: return
        dots.removeAllViews()
        if (count <= 1) {
            dots.visibility = View.GONE; return
        }
        dots.visibility = View.VISIBLE

        repeat(count) { dots.addView(View(activity)) }
    }

    // Dot size shrinks as the page count grows; the active dot is stretched along the bar
    private fun updateDots(index: Int) {
        val dots = seqDots ?: return
        val n = dots.childCount
        if (n == 0) return

        val vertical = dots.orientation == LinearLayout.VERTICAL
        val density = dots.resources.displayMetrics.density
        // Horizontal with 12 pages gives base 6, so at density 2 a dot is 12 px, the gap 6 px and
        // the active dot 27 px wide.
        val base = when {
            vertical && n > 14 -> 4f
            vertical && n > 8  -> 6f
            vertical           -> 8f
            n > 18             -> 4f
            n > 10             -> 6f
            else               -> 8f
        }
        val unit   = (base * density).toInt()
        val gap    = ((base / 2) * density).toInt()
        val stretch = (unit * 2.25f).toInt()
        for (i in 0 until n) {
            val active = i == index
            val params = LinearLayout.LayoutParams(
                if (active && !vertical) stretch else unit,
                if (active && vertical) stretch else unit
            )
            if (vertical) { params.topMargin = gap; params.bottomMargin = gap }
            else { params.marginStart = gap; params.marginEnd = gap }
            dots.getChildAt(i).apply {
                layoutParams = params
                setBackgroundResource(if (active) R.drawable.bg_seq_dot_active else R.drawable.bg_seq_dot)
            }
        }
    }

    private fun showSequenceClose() {
        // Idempotent: the button is revealed and wired once. The pending post is removed in case
        // this was reached early through a store return.
        if (seqCloseShown) return
        val host = adHolderView ?: return
        seqCloseShown = true
        seqHandler.removeCallbacks(seqShowClose)
        // The close button is looked up inside the host, so it must be part of the inflated
        // sequence layout.
        host.findViewById<ImageView>(R.id.ad_close_btn)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                seqClosedBy = CLOSED_BY_USER

                hideInterstitial()
            }
        }
        if (WLog.enabled) Log.d(TAG, "Sequence: hiện nút đóng (đang ở ad ${seqIndex + 1}/$seqTotal)")
    }

    private fun onSequenceStoreReturn() {
        val pager = seqPager ?: return
        // On the last page the close button shows right away after a store return.
        if (seqIndex >= seqTotal - 1) {

            showSequenceClose()
        } else {

            if (!seqCloseShown)
                // onStoreReturn cleared the posted close, so it is reposted at its original time,
                // or now if that time has passed; with a close due at 10 s, a return at 4 s
                // reposts it for 10 s and a return at 12 s shows it at once.
                seqHandler.postAtTime(seqShowClose, maxOf(SystemClock.uptimeMillis(), seqCloseAt))
            pager.next()
        }
    }

    /**
     * Can be called from any thread; the UI block reads the stats before teardown wipes them.
     */
    fun hideInterstitial() {
        // With no activity there is no overlay to remove, so only loading is resumed.
        val activity = seqActivity ?: currentActivity() ?: run {
            NativeFAManager.resumeLoading(); return
        }
        activity.runOnUiThread {
            val wasSequence   = sequenceMode && seqTotal > 0
            val completed     = seqViewed.size
            val total         = seqTotal
            val durationSec   = if (seqStartAt > 0L)
                ((SystemClock.elapsedRealtime() - seqStartAt) / 1000L).toInt() else 0
            val closedBy      = seqClosedBy
            // Read before teardown, because teardown calls disarmChainCover, which clears the
            // flag.
            val needChainCover = holdCoverOnClose

            // Teardown returns true only if an overlay was found; otherwise only the session is
            // ended and no close is reported.
            if (teardown(activity)) {
                // Runs after teardown removed any cover, so the cover added here survives until
                // the next resume.
                if (needChainCover) holdCoverUntilResume(activity)

                NativeFAManager.removeShownAds()
                if (wasSequence) {
                    NativeFAManager.notifySequenceDone(completed, total, durationSec, closedBy)

                }

                NativeFAManager.notifyInterstitialClosed()
            } else {

                NativeFAManager.endShowSession()
            }
            NativeFAManager.resumeLoading()
        }
    }

    // Removes the overlay and resets all show state; returns whether an overlay was showing
    private fun teardown(activity: Activity): Boolean {
        // Cancels every pending timer, including round tickers, sequence runnables and the cover
        // timeout.
        seqHandler.removeCallbacksAndMessages(null)
        NativeFAStripDisplay.detach()
        unregisterStoreReturnWatcher(activity)
        disarmChainCover()
        val decorView = activity.window.decorView as? ViewGroup
        val overlay = decorView?.findViewWithTag<View>(TAG_INTERSTITIAL)
        val wasShowing = overlay != null
        if (decorView != null && overlay != null) {
            decorView.removeView(overlay)
            // The ad views are destroyed only after the overlay is out of the hierarchy.
            NativeFAManager.destroyAdViewsIn(overlay)     
        }
        overlayView = null; adHolderView = null; seqActivity = null
        pendingStoreReturn = false; adWasClicked = false; NativeFAManager.adClickHook = null
        sequenceMode = false; seqLayoutOverride = 0; seqPlan = intArrayOf(); seqRoundAds = emptyList(); seqPlanMode = false
        seqPager?.setListener(null); seqPager = null; seqDots = null
        seqAds = emptyList(); seqCloseShown = false
        seqViewed.clear(); seqBound.clear()
        seqStartAt = 0L; seqClosedBy = CLOSED_BY_EXTERNAL
        return wasShowing
    }

    private fun removeInterstitial(rootView: ViewGroup) {
        // Only the view carrying the interstitial tag is removed; its ad views are destroyed
        // afterwards.
        rootView.findViewWithTag<View>(TAG_INTERSTITIAL)?.let {
            rootView.removeView(it)
            NativeFAManager.destroyAdViewsIn(it)
        }
    }

    fun armChainCover() {
        // Covers the screen at once and again on the next resume; after that resume the cover
        // stays only CHAIN_COVER_AFTER_RESUME_MS instead of the hard cap.
        val activity = currentActivity() ?: return
        // Clears any earlier arming, and its watcher, before a new one is registered.
        disarmChainCover()
        addChainCover(activity)

        watchCoverResume(activity) {
            addChainCover(activity)

            seqHandler.removeCallbacks(chainCoverTimeout)
            seqHandler.postDelayed(chainCoverTimeout, CHAIN_COVER_AFTER_RESUME_MS)
        }
    }

    /**
     * Makes the next hideInterstitial of the current show leave a black cover until the next
     * resume; each new show and disarmChainCover clear it.
     */
    fun armCoverOnClose() { holdCoverOnClose = true }

    private fun holdCoverUntilResume(activity: Activity) {
        // The cover leaves on the next resume of this activity, or at the latest after the hard
        // cap posted by addChainCover.
        addChainCover(activity)
        watchCoverResume(activity) { removeChainCover() }
    }

    // Runs onResumed once, the next time this activity resumes
    private fun watchCoverResume(activity: Activity, onResumed: () -> Unit) {
        // Registered on the Application, so it hears every activity and filters on identity below.
        val app = activity.application
        val cb = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(act: Activity) {
                if (act === activity) {
                    // Unregistered before onResumed runs, so it fires at most once.
                    app.unregisterActivityLifecycleCallbacks(this)
                    chainCoverCb = null
                    onResumed()
                }
            }
            override fun onActivityCreated(act: Activity, saved: Bundle?) {}
            override fun onActivityStarted(act: Activity) {}
            override fun onActivityPaused(act: Activity) {}
            override fun onActivityStopped(act: Activity) {}
            override fun onActivitySaveInstanceState(act: Activity, out: Bundle) {}
            override fun onActivityDestroyed(act: Activity) {}
        }
        app.registerActivityLifecycleCallbacks(cb)
        // Only the latest watcher is kept; disarmChainCover unregisters that one.
        chainCoverCb = cb
    }

    // Adds an opaque black cover over the decor view, removed at the latest after the hard cap
    internal fun addChainCover(activity: Activity) {
        activity.runOnUiThread {
            try {
                val decorView = activity.window.decorView as ViewGroup
                // If a cover is already present nothing is added and the timeout is left as it is.
                if (decorView.findViewWithTag<View>(TAG_CHAIN_COVER) != null) return@runOnUiThread

                    // Opaque and clickable, so the cover hides the screen and consumes touches.
                    val cover = View(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    setBackgroundColor(0xFF000000.toInt())
                    isClickable  = true
                    isFocusable  = false
                    isFocusableInTouchMode = false
                    tag = TAG_CHAIN_COVER
                }
                decorView.addView(cover)

                seqHandler.removeCallbacks(chainCoverTimeout)
                // Every added cover restarts the hard-cap removal.
                seqHandler.postDelayed(chainCoverTimeout, CHAIN_COVER_HARD_CAP_MS)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "addChainCover error: ${e.message}", e)
            }
        }
    }

    fun removeChainCover() {
        // Can be called from any thread; the view work is posted to each activity's UI thread.
        seqHandler.removeCallbacks(chainCoverTimeout)
        // Checks both the current activity and the one that owned the show, without repeating one
        // that is both.
        listOfNotNull(currentActivity(), seqActivity).distinct().forEach { activity ->
            activity.runOnUiThread {
                val decorView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
                decorView.findViewWithTag<View>(TAG_CHAIN_COVER)?.let {
                    decorView.removeView(it)
                }
            }
        }
    }

    fun disarmChainCover() {
        // Cancels any armed close cover and any resume watcher, then removes the cover now.
        holdCoverOnClose = false
        chainCoverCb?.let { cb ->
            try {
                // Exceptions while unregistering are ignored, so disarming always ends by clearing
                // the field and the cover.
                currentActivity()?.application?.unregisterActivityLifecycleCallbacks(cb)
            } catch (_: Exception) { }
        }
        chainCoverCb = null
        removeChainCover()
    }

    /**
     * Renders one round. Timers and store state are cleared, the ads and layout are chosen,
     * showRound draws them into the host, and the buttons and label are set. A progress ticker
     * then runs every 100 ms until the wait ends.
     */
    private fun showRoundAt(index: Int) {
        val activity = seqActivity ?: return
        val host     = adHolderView ?: return
        // Clears the ticker and auto-advance of the previous round, so its timers cannot fire into
        // this one.
        seqHandler.removeCallbacksAndMessages(null)
        pendingStoreReturn = false

        adWasClicked = false

        val isLandscape =
            activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // An index past the plan falls back to a single-ad round.
        val kind = seqPlan.getOrElse(index) { NativeFAManager.LAYOUT_SINGLE }
        val slots = NativeFAManager.slotsOf(kind)
        // Plan mode uses the preallocated lists; other modes ask adsForRound for this round's
        // slots.
        val ads = if (seqPlanMode) seqRoundAds.getOrElse(index) { emptyList() } else NativeFAManager.adsForRound(index, slots)

        // Only a single-slot round can take a network-specific layout.
        val targetHit = if (slots == 1) ads.firstOrNull()?.takeIf { NativeFAManager.isTarget(it) } else null
        // Layout priority: forced override, then the target network's layout, then duo or single
        // by orientation.
        val layout = when {
            seqLayoutOverride != 0 -> seqLayoutOverride
            targetHit != null               -> layoutForNetwork(targetHit.network, isLandscape)
            slots >= 2 && isLandscape -> R.layout.admob_native_fa_duo_landscape
            slots >= 2 -> R.layout.admob_native_fa_duo_portrait
            isLandscape                -> R.layout.admob_native_fa_landscape
            else                       -> R.layout.admob_native_fa_portrait
        }

        // If a round fails to render, the whole interstitial closes.
        if (!NativeFAManager.showRound(ads, index, slots, host, activity, layout)) {

            hideInterstitial()
            return
        }

        host.findViewById<View>(R.id.ad_gostore_btn)?.visibility = View.VISIBLE

        host.findViewById<ImageView>(R.id.ad_corner_btn)?.visibility = View.GONE
        // The arrow and close button stay hidden until the wait finishes.
        host.findViewById<ImageView>(R.id.ad_close_btn)?.visibility = View.GONE
        val progress = host.findViewById<ProgressBar>(R.id.ad_wait_progress)
        host.findViewById<TextView>(R.id.ad_label)?.apply {
            // Uses a 1-based index; for example index 0 of 3 reads Ad 1 of 3, and the label is
            // hidden for a single round.
            text = "Ad ${index + 1} of $seqTotal"
            visibility = if (seqTotal > 1) View.VISIBLE else View.GONE
        }

        val isLastRound = index >= seqTotal - 1
        // For example, 5 seconds gives 5000, used as both the progress max and the wait.
        val waitMs      = seqWaitSeconds * 1000
        progress?.apply { visibility = View.VISIBLE; max = waitMs; this.progress = 0 }

        // A zero or negative wait finishes at once, with no ticker.
        if (waitMs <= 0) {
            onWaitFinished(isLastRound)
            return
        }

        val startAt = SystemClock.elapsedRealtime()
        val ticker = object : Runnable {
            override fun run() {
                // The ticker measures real elapsed time, so a late tick does not lengthen the
                // wait.
                val elapsed = (SystemClock.elapsedRealtime() - startAt).toInt()
                if (elapsed >= waitMs) {
                    progress?.progress = waitMs
                    onWaitFinished(isLastRound)
                } else {
                    progress?.progress = elapsed
                    seqHandler.postDelayed(this, 100L)
                }
            }
        }
        seqHandler.postDelayed(ticker, 100L)
    }

    internal fun onWaitFinished(isLastRound: Boolean) {
        // After the last round only the close button appears; any other round gets the arrow and,
        // unless the delay is negative, a timed advance.
        if (isLastRound) {

            showCloseButton()
        } else {
            showArrow()

            if (seqNextDelaySeconds >= 0) {
                // A delay of 0 advances on the next handler pass after the wait.
                seqHandler.postDelayed({ advanceToNext() }, seqNextDelaySeconds * 1000L)
            }

        }
    }

    private fun showArrow() {
        val host  = adHolderView ?: return
        // A round layout without a corner button gets no arrow and can still advance through the
        // timer.
        val arrow = host.findViewById<ImageView>(R.id.ad_corner_btn) ?: return
        arrow.visibility = View.VISIBLE
        arrow.setOnClickListener { advanceToNext() }
    }

    private fun showCloseButton() {
        val host = adHolderView ?: return

        // The arrow is hidden so the last round offers only closing.
        host.findViewById<ImageView>(R.id.ad_corner_btn)?.visibility = View.GONE
        host.findViewById<ImageView>(R.id.ad_close_btn)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { hideInterstitial() }
        }

    }

    private fun advanceToNext() {

        // Clears the ticker and any pending auto-advance, so an arrow tap and a timer cannot both
        // advance.
        seqHandler.removeCallbacksAndMessages(null)
        // Past the last round the show closes instead of advancing.
        if (seqIndex < seqTotal - 1) {
            seqIndex++
            showRoundAt(seqIndex)
        } else {
            hideInterstitial()
        }
    }

    /**
     * Set when the activity pauses right after an ad click; the next resume consumes it.
     */
    private var pendingStoreReturn = false
    /**
     * Set by adClickHook and cleared on each new round or page, so only a click on what is showing
     * counts.
     */
    private var adWasClicked = false

    // A pause right after an ad click means the user went to the store; the next resume continues the show
    private fun registerStoreReturnWatcher(activity: Activity) {
        // Any earlier watcher is removed first, so one show has one watcher.
        unregisterStoreReturnWatcher(activity)
        val cb = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(act: Activity) {
                // Events from other activities, or after teardown cleared the overlay, are
                // ignored.
                if (act !== activity || overlayView == null) return
                NativeFAStripDisplay.onHostResumed()
                // A resume after a store trip continues the show; a plain resume only restarts
                // sequence auto-paging.
                if (pendingStoreReturn) {
                    pendingStoreReturn = false
                    onStoreReturn()
                } else if (sequenceMode) {
                    scheduleSequenceNext()
                }
            }
            override fun onActivityPaused(act: Activity) {
                if (act !== activity || overlayView == null) return
                NativeFAStripDisplay.onHostPaused()

                // After a click, every timer stops and the show resumes at the next resume;
                // without a click, a sequence only stops its auto-paging.
                if (adWasClicked) {
                    adWasClicked = false
                    seqHandler.removeCallbacksAndMessages(null)
                    pendingStoreReturn = true
                } else if (sequenceMode) {
                    seqHandler.removeCallbacks(seqAutoNext)
                }
            }
            override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(act: Activity) {}
            override fun onActivityStopped(act: Activity) {}
            override fun onActivitySaveInstanceState(act: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(act: Activity) {}
        }
        activity.application.registerActivityLifecycleCallbacks(cb)
        lifecycleCb = cb
    }

    private fun unregisterStoreReturnWatcher(activity: Activity) {
        // Unregisters through the activity's Application, the object the watcher was registered
        // on.
        lifecycleCb?.let { activity.application.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCb = null
    }

    internal fun onStoreReturn() {
        // Clears all timers; the branches below post whatever they need again.
        seqHandler.removeCallbacksAndMessages(null)

        if (sequenceMode) {
            onSequenceStoreReturn()
            return
        }

        // On the last round the progress bar is filled and the close button shown; otherwise the
        // show moves to the next round.
        if (seqIndex >= seqTotal - 1) {

            val host  = adHolderView ?: return
            host.findViewById<ProgressBar>(R.id.ad_wait_progress)?.apply { progress = max }
            showCloseButton()
        } else {

            advanceToNext()
        }
    }

    private fun currentActivity(): Activity? {
        // The static Unity activity is read inside a try; any exception gives null, which makes
        // callers skip the show.
        return try {
            UnityPlayer.currentActivity
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
            null
        }
    }

    /**
     * Floor for the number of sequence ads; for example maxAds 0 gives 1 and 6 gives 6.
     */
    private fun requiredAds(maxAds: Int): Int =
        if (maxAds <= 0) 1 else maxAds

    /**
     * Reported as closedBy when the sequence closes without the close button.
     */
    private const val CLOSED_BY_EXTERNAL = "external"

    /**
     * Set only by the sequence close button before it hides the show.
     */
    private const val CLOSED_BY_USER     = "user"
}
