/*
 * Keeps a pool of AdMob native ads for a Unity game and hands them out to full-screen rounds,
 * split strips and small slots. Unity sends a three-tier set of ad unit ids to loadFATriple, which
 * creates one IdState per id; loadEntry walks the states in order and loadOne builds an AdLoader
 * on a background thread and then sends the request from the main thread. Each loaded ad goes
 * through storeAd into the pool, and updateCounts refreshes the cached counters that the readiness
 * and layout queries read. After that, evaluate decides per id whether to schedule another load
 * (failure backoff, chasing a target network cap, or plain preload), while enqueue and pump start
 * queued loads one at a time with a minimum gap between them. Show sessions snapshot the ordered
 * pool, shown ads are later destroyed by removeShownAds, and loadGeneration is bumped on every
 * release so that callbacks started earlier drop their work.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.pow

/**
 * A single process-wide instance holds the pool, the per-id states and the queue, so every caller
 * shares the same state.
 */
object NativeFAManager {

    private const val TAG = "NativeFAManager"

    /**
     * slotsOf gives LAYOUT_DUO two ad slots and every other value one; parsePlan rejects
     * LAYOUT_SPLIT, and isReadyFor sends it to isReadyForSplit.
     */
    const val LAYOUT_SINGLE  = 1
    const val LAYOUT_DUO     = 2
    const val LAYOUT_SPLIT   = 3

    /**
     * showRound sets FIT_CENTER image scaling on the MediaView only for layouts in this set.
     */
    private val FIT_MEDIA_LAYOUTS = setOf(
        R.layout.admob_native_fa_portrait_meta,
        R.layout.admob_native_fa_landscape_meta,
    )

    /**
     * buildEntry emits ids in this order ('all', then 'me', then 'hi'), and tierOrder uses the
     * same index, with manual placed before all of them.
     */
    private val TIER_LOAD = listOf("all", "me", "hi")
    private const val TIER_MANUAL = "manual"

    /**
     * Show priority used by tierRank, where a lower index comes first; a tier not listed here
     * ranks after all of these.
     */
    private val TIER_SHOW = listOf(TIER_MANUAL, "hi", "me", "all")

    /**
     * normalizeNetwork maps config spellings onto the adapter-derived key, so 'meta' in a config
     * matches ads whose adapter key is 'facebook'.
     */
    private val NETWORK_ALIASES = mapOf(
        "meta" to "facebook"
    )

    /**
     * Returns the loaded adapter's class name (falling back to the mediation adapter class name)
     * and the ad source name; if reading ResponseInfo throws, both are null and networkKeyOf then
     * yields an empty key.
     */
    private fun adapterInfoOf(ad: NativeAd): Pair<String?, String?> = try {
        val ri = ad.responseInfo
        val loaded = ri?.loadedAdapterResponseInfo
        val cls = loaded?.adapterClassName ?: ri?.mediationAdapterClassName
        Pair(cls, loaded?.adSourceName)
    } catch (e: Throwable) {
        if (WLog.enabled) Log.e(TAG, "Đọc ResponseInfo lỗi: ${e.message}", e)
        Pair(null, null)
    }

    /**
     * Method names passed to UnitySendMessage on the game object last given to loadFATriple.
     */
    private const val CB_ON_AD_LOADED              = "OnAdLoaded"
    private const val CB_ON_AD_FAILED              = "OnAdFailed"
    private const val CB_ON_AD_CLICKED             = "OnAdClicked"
    private const val CB_ON_AD_IMPRESSION          = "OnAdImpressionRecorded"

    private const val CB_ON_FA_TIER_DONE           = "OnFATierDone"
    private const val CB_ON_AD_CLOSED              = "OnAdClosed"
    private const val CB_ON_FS_OPENED              = "OnAdFullScreenContentOpened"
    private const val CB_ON_FS_CLOSED              = "OnAdFullScreenContentClosed"
    private const val CB_ON_FS_FAILED              = "OnAdFullScreenContentFailed"
    private const val CB_ON_ID_IMPRESSION          = "OnFAIdImpression"
    private const val CB_ON_REQUEST                = "OnFARequest"
    private const val CB_ON_AD_PAID                = "OnAdPaid"
    private const val CB_ON_SEQUENCE_DONE          = "OnSequenceDone"

    /**
     * normId substitutes this id whenever a caller passes the literal word 'test'.
     */
    const val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

    /**
     * networkKeyOf turns adapters under this package into their first sub-package name.
     */
    private const val ADAPTER_PACKAGE = "com.google.ads.mediation."

    /**
     * pump starts queued loads at least QUEUE_GAP_MS apart, and re-posts itself after
     * NO_ACTIVITY_RETRY_MS when Unity has no current activity.
     */
    private const val QUEUE_GAP_MS         = 1_000L
    private const val NO_ACTIVITY_RETRY_MS = 2_000L

    /**
     * pauseLoading arms a watchdog that runs doResume by itself after this long.
     */
    private const val PAUSE_MAX_MS = 300_000L

    /**
     * Loaded ads that have not yet been removed. Every add or remove is followed by updateCounts
     * so the cached counters stay in step with the list.
     */
    private val pool = mutableListOf<PoolAd>()

    /**
     * One IdState per ad unit id, in insertion order; invalidateLoading clears it, and later loads
     * recreate the entries.
     */
    internal val idStates = LinkedHashMap<String, IdState>()

    /**
     * An empty set means every non-manual id is active; otherwise only the listed ids are active
     * (see isActive).
     */
    internal var activeIds: Set<String> = emptySet()

    /**
     * Maps each manual id to its value. Being present here is what keeps a manual state active,
     * and setManualIds builds the map in sorted order.
     */
    internal var manualIds: Map<String, Float> = emptyMap()

    /**
     * Wanted ad count per network. An id whose last ad came from a network with a cap keeps
     * loading while the pool holds fewer ads of that network than the cap (isChasing).
     */
    @Volatile internal var targetCaps: Map<String, Int> = emptyMap()

    @Volatile private var networkCounts: Map<String, Int> = emptyMap()

    /**
     * Holds the network of the first ad in show order when that ad is a target, else an empty
     * string. bestLayoutFor picks duo only while this is empty.
     */
    @Volatile private var topTargetNetwork = ""

    /**
     * Stores isTarget for each ad in orderedAds order, recomputed by updateCounts, so
     * isReadyForSplit can check without sorting the pool.
     */
    @Volatile private var orderedTargetFlags: BooleanArray = BooleanArray(0)

    /**
     * Set by setStripConfig: the minimum number of common ads below the top ads for a split, and
     * the strip's auto-next delay.
     */
    @Volatile private var stripMinAds = 4

    @Volatile private var stripAutoNextMs = 4_000L

    @Volatile internal var targetNetworks: Set<String> = emptySet()

    /**
     * Ads one id may hold while preloading or when the id is manual; otherwise desiredPerId allows
     * one.
     */
    @Volatile internal var maxAdsPerId = 1

    /**
     * Cached by updateCounts from the pool, so the public getters never walk the pool.
     */
    @Volatile internal var poolCount = 0

    @Volatile internal var targetCount = 0

    @Volatile private var commonCount = 0

    /**
     * Incremented in loadOne and reset to zero by invalidateLoading; isLoading reports whether it
     * is above zero.
     */
    @Volatile internal var inFlightCount = 0

    @Volatile internal var preloadDelayMs = 0L

    internal var preloadEnabled = false

    /**
     * Stamped on each PoolAd in load order and incremented once per stored ad.
     */
    private var nextSeq = 0L

    @Volatile private var paused = false

    /**
     * First-in, first-out list of ids waiting for a load slot. pump starts nothing while queueBusy
     * is true, and invalidateLoading resets it to false.
     */
    private val readyQueue = ArrayDeque<IdState>()
    internal var queueBusy = false
    private var lastQueueStartAt = 0L

    /**
     * Snapshot for the current show session. When it is null, liveSessionAds falls back to the
     * whole ordered pool.
     */
    private var sessionAds: List<PoolAd>? = null

    /**
     * Ads already attached to a view; removeShownAds destroys them and drops them from the pool.
     */
    private val shownAds = mutableListOf<PoolAd>()
    @Volatile private var unityGameObjectName = "NativeAdManager"
    /**
     * Bumped on every release. Each load captures the current value, and the checks against it
     * make a load started before a release destroy or drop its result instead of touching the new
     * state.
     */
    internal val loadGeneration = AtomicInteger(0)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A dedicated background looper where AdLoader is first built; the request itself is sent from
     * mainHandler.
     */
    private val buildHandler = HandlerThread("FAAdLoaderBuild").apply { start() }
        .let { Handler(it.looper) }

    @JvmStatic
    var adClickHook: (() -> Unit)? = null

    internal fun describe(e: PoolAd) = "${e.network}|${e.tier}|${isTarget(e)}"

    /**
     * The retry delay doubles with each failure and is capped at six steps: streak 1 gives 2 s,
     * streak 3 gives 8 s, and streak 6 or more gives 64 s. Streak 0 would give 1 s.
     */
    private fun backoffMs(failStreak: Int): Long =
        2.0.pow(minOf(6, failStreak)).toLong() * 1_000L

    private val pumpRunnable = Runnable { pump() }
    /**
     * Ends a pause that was never resumed, so loading cannot stay stopped after a missed
     * resumeLoading call.
     */
    private val pauseWatchdog = Runnable {
        if (WLog.enabled)
            Log.w(TAG, "Tạm dừng quá ${PAUSE_MAX_MS}ms mà chưa resume -> tự chạy lại")
        doResume()
    }

    /**
     * Mutable load state for one id. chaseNetwork holds the target network of the id's last loaded
     * ad, or an empty string.
     */
    internal class IdState(
        val id: String,
        var tier: String
    ) {
        /**
         * A state's tier is fixed when it is created, so an id becomes manual only if manualIds
         * held it when its state was first made.
         */
        val manual get() = tier == TIER_MANUAL
        var chaseNetwork: String = ""
        var inFlight = false
        var queued = false
        var timer: Runnable? = null
        var attempted = false
        var failStreak = 0
        var value = 0f

        /**
         * True while a load is in flight, a timer is pending or the id is in readyQueue; evaluate
         * returns early for busy ids, and skipReason skips them.
         */
        val busy get() = inFlight || timer != null || queued
    }

    /**
     * One loaded ad, carrying the id, tier and value of its IdState at load time and the network
     * key derived from its adapter.
     */
    class PoolAd(
        val ad: NativeAd,
        val adUnitId: String,
        val tier: String,
        val network: String,
        val seq: Long,
        val value: Float
    )

    /**
     * Loads one tier triple. The early exits report the token as tier done; a full walk reports it
     * from loadEntry once the index passes the end. A release during the walk ends it silently.
     */
    fun loadFATriple(idHi: String, idMe: String, idAll: String, gameObjectName: String) {
        unityGameObjectName = gameObjectName
        /**
         * Example: ids 'a', '' and 'c' give the token 'a||c', which Unity receives back in
         * OnFATierDone.
         */
        val doneToken = "$idHi|$idMe|$idAll"

        val activity = currentActivity()
        if (activity == null) {
            if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> báo tier done")
            reportTierDone(doneToken)
            return
        }

        // Safety net: Unity phải markSdkReady() sau MobileAds.initialize().
        if (!AdmobSdkState.isReady()) {
            if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng. Unity phải gọi markSdkReady() sau khi init AdMob.")
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            reportTierDone(doneToken)
            return
        }

        /**
         * buildEntry runs before the UI hop and drops blank ids, so a triple of blank ids yields
         * an empty list and only a tier-done report.
         */
        val entry = buildEntry(idHi = idHi, idMe = idMe, idAll = idAll)
        activity.runOnUiThread {
            val gen = loadGeneration.get()

            if (entry.isEmpty()) {
                if (WLog.enabled) Log.d(TAG, "Bộ rỗng (không có id hợp lệ) -> báo tier done")
                reportTierDone(doneToken)
                return@runOnUiThread
            }

            if (WLog.enabled) {
                Log.d(TAG, "Load bộ ${entry.map { it.first }} = ${entry.map { it.second }}")
            }

            // A repeated id keeps the tier it was first created with, and an id on the manual list
            // is created manual with its value. distinct() stops the same state being loaded twice
            // in one call.
            val states = entry.map { (tier, id) ->
                idStates.getOrPut(id) {
                    manualIds[id]?.let { v -> IdState(id, TIER_MANUAL).apply { value = v } } ?: IdState(id, tier)
                }
            }.distinct()

            // Starts at index 0 with the generation captured above; every later step of this walk
            // compares against that generation.
            loadEntry(activity, states, 0, gen, doneToken)
        }
    }

    /**
     * Example: idHi 'x', idMe ' ' and idAll 'test' give [('all', TEST_AD_UNIT_ID), ('hi', 'x')];
     * the blank 'me' id is dropped.
     */
    private fun buildEntry(idHi: String, idMe: String, idAll: String): List<Pair<String, String>> {
        val ids = mapOf("hi" to idHi, "me" to idMe, "all" to idAll)
        return TIER_LOAD.map { tier -> tier to normId(ids[tier].orEmpty()) }
            .filter { it.second.isNotEmpty() }
    }

    /**
     * Skipped ids advance the index at once through a direct recursive call. The first acceptable
     * id is loaded with a LoadEntryNext completion built from the same walk position.
     */
    internal fun loadEntry(
        activity: Activity,
        entry: List<IdState>,
        index: Int,
        gen: Int,
        doneToken: String
    ) {
        if (gen != loadGeneration.get()) return   // đã release -> bỏ; tier done không cần báo nữa

        // Reached after the last state, whether it was loaded or skipped.
        if (index >= entry.size) {
            reportTierDone(doneToken)
            return
        }

        val st = entry[index]
        val skip = skipReason(st)
        if (skip != null) {
            if (WLog.enabled) Log.d(TAG, "Bỏ qua [${st.tier}] ${st.id} ($skip)")
            loadEntry(activity, entry, index + 1, gen, doneToken)
            return
        }

        loadOne(activity, st, gen, LoadEntryNext(st, activity, entry, index, gen, doneToken))
    }

    /**
     * Returns null when the id should load now. Pause is checked first, and the capacity check
     * comes last, so an id holding fewer ads than desiredPerId still loads.
     */
    private fun skipReason(st: IdState): String? = when {
        paused        -> "FA đang show, tạm dừng"
        !isActive(st) -> "id đã nghỉ"
        ReloadFailLimit.isResting(st.id) -> "đang nghỉ do lỗi liên tục"
        st.inFlight   -> "đang load"
        st.timer != null || st.queued -> "đang chờ lịch"
        heldOf(st.id) >= desiredPerId(st) -> "đã giữ ${heldOf(st.id)}/${desiredPerId(st)} ad"  // đủ rồi -> bỏ
        else          -> null
    }

    /**
     * Marks the id in flight and counts it before the thread hop, so skipReason, evaluate and pump
     * already treat it as busy.
     */
    private fun loadOne(activity: Activity, st: IdState, gen: Int, done: (Boolean) -> Unit) {
        st.attempted = true
        st.inFlight = true
        inFlightCount++
        val finish: (Boolean) -> Unit = FinishLoad(gen, st, done)

        // Taken before the hop, so the request time reported to Unity includes the time spent
        // building the loader.
        val requestStart = SystemClock.elapsedRealtime()

        // Building is tried on the background thread first; a null result there leads to one more
        // attempt on the main thread.
        buildHandler.post {
            val built: AdLoader? = try {
                buildLoader(activity, st, gen, requestStart, finish)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Dựng AdLoader nền lỗi [${st.tier}] ${st.id}: ${e.message}", e)
                null
            }

            mainHandler.post {
                if (gen != loadGeneration.get()) return@post
                // If the main-thread attempt also throws, finish(false) reports the failure. A
                // generation change just above drops the request without calling finish.
                val loader = built ?: try {
                    buildLoader(activity, st, gen, requestStart, finish)
                } catch (e: Exception) {
                    if (WLog.enabled) Log.e(TAG, "Dựng AdLoader main lỗi [${st.tier}] ${st.id}: ${e.message}", e)
                    finish(false)
                    return@post
                }
                loader.loadAd(AdRequest.Builder().build())
            }
        }
    }

    private fun buildLoader(
        activity: Activity,
        st: IdState,
        gen: Int,
        requestStart: Long,
        finish: (Boolean) -> Unit
    ): AdLoader {
        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
            .build()

        // Filled only inside forNativeAd, so the listener built below can see which ad, if any,
        // was loaded.
        val built = Ref.ObjectRef<NativeAd>()

        return AdLoader.Builder(activity, st.id)
            .forNativeAd { ad ->
                if (gen != loadGeneration.get()) {
                    // An ad that arrives after a release is destroyed instead of pooled, and
                    // finish is not called for it.
                    ad.destroy()
                    return@forNativeAd
                }
                built.element = ad
                sendToUnity(
                    CB_ON_REQUEST,
                    RequestReport.loaded(st.id, ad, requestStart)
                )
                storeAd(st, ad)
                finish(true)
            }
            .withAdListener(BuildLoaderListener(gen, st, requestStart, finish, built))
            .withNativeAdOptions(adOptions)
            .build()
    }

    /**
     * Records the network of the ad, hooks paid events to Unity, adds the ad to the pool, resets
     * the id's fail record and refreshes the counters before OnAdLoaded goes out, so the poolCount
     * sent to Unity already includes this ad.
     */
    private fun storeAd(st: IdState, ad: NativeAd) {
        val (cls, source) = adapterInfoOf(ad)
        val pa = PoolAd(
            ad = ad,
            adUnitId = st.id,
            tier = st.tier,
            network = networkKeyOf(cls),
            seq = nextSeq++,
            value = st.value
        )
        // A load from a non-target network clears chasing, so a single miss ends the chase for
        // this id.
        st.chaseNetwork = if (isTarget(pa)) pa.network else ""

        // Payload: micros|currency|precision|network|tier|isTarget|source.
        ad.setOnPaidEventListener { v ->
            sendToUnity(
                CB_ON_AD_PAID,
                "${v.valueMicros}|${v.currencyCode}|${v.precisionType}" +
                    "|${describe(pa)}" +
                    "|${PaidReport.source(pa.adUnitId, pa.ad)}"
            )
        }

        // updateCounts must follow any change to the pool; it does so two lines below.
        pool += pa
        ReloadFailLimit.onSuccess(st.id)
        updateCounts()
        if (WLog.enabled)
            Log.d(TAG, "Loaded [${st.tier}] ${st.id} network=${pa.network.ifEmpty { "?" }} " +
                "target=${isTarget(pa)} ($cls / $source) — id giữ ${heldOf(st.id)}/${desiredPerId(st)}, " +
                "pool $poolCount (target $targetCount)")
        sendToUnity(CB_ON_AD_LOADED, "true|$poolCount|${describe(pa)}")
    }

    /**
     * Example: with maxAdsPerId 3, a manual id, or any id while preloading, may hold 3 ads;
     * otherwise each id holds 1.
     */
    private fun desiredPerId(st: IdState): Int =
        if (preloadEnabled || st.manual) maxAdsPerId else 1

    private fun heldOf(adUnitId: String) = pool.count { it.adUnitId == adUnitId }

    /**
     * Chooses at most one schedule per call, in priority order: failure retry, then chase, then
     * plain preload.
     */
    internal fun evaluate(st: IdState) {
        // Only ids loaded at least once (triple or manual) are considered. Busy ids already
        // have a load, timer or queue slot pending.
        if (!st.attempted || st.busy) return

        val held = heldOf(st.id)
        val chasing = isChasing(st)
        if (held >= desiredPerId(st) && !chasing) return

        when {
            // Without preloading, a non-manual id that has failed is left alone until something
            // else reloads it.
            st.failStreak > 0 -> {
                if (!(preloadEnabled || st.manual)) return
                // An id resting after repeated failures waits out its rest time first; otherwise
                // the delay grows with failStreak through backoffMs.
                val rest = ReloadFailLimit.restLeftMs(st.id)
                if (rest > 0) schedule(st, rest, "đang nghỉ do lỗi liên tục")
                else schedule(st, backoffMs(st.failStreak), "retry lần ${st.failStreak}")
            }
            chasing ->
                schedule(st, preloadDelayMs,
                    "đuổi ${st.chaseNetwork} ${networkCounts[st.chaseNetwork] ?: 0}/" +
                        "${targetCaps[st.chaseNetwork] ?: 0}, id đang giữ $held/${desiredPerId(st)}")
            else ->
                schedule(st, preloadDelayMs, "preload, đang giữ $held/${desiredPerId(st)}")
        }
    }

    /**
     * Example: with chaseNetwork 'facebook', a cap of 2 and one facebook ad in the pool, this
     * returns true; with two ads it returns false. A network without a cap counts as 0, so the id
     * never chases it.
     */
    private fun isChasing(st: IdState): Boolean {
        val net = st.chaseNetwork
        if (!(preloadEnabled || st.manual) || net.isEmpty()) return false
        return (networkCounts[net] ?: 0) < (targetCaps[net] ?: 0)
    }

    /**
     * The timer field marks the id busy until the runnable runs; the runnable is built with the
     * generation current at scheduling time.
     */
    private fun schedule(st: IdState, delayMs: Long, why: String) {
        val gen = loadGeneration.get()
        val runLoad = ScheduleRunnable(gen, st)
        st.timer = runLoad
        if (WLog.enabled)
            Log.d(TAG, "Hẹn [${st.tier}] ${st.id} sau ${delayMs}ms ($why)")
        mainHandler.postDelayed(runLoad, delayMs)
    }

    /**
     * The queued flag makes this idempotent, so an id sits in readyQueue at most once.
     */
    internal fun enqueue(st: IdState) {
        if (st.queued) return
        st.queued = true
        readyQueue.addLast(st)
        pump()
    }

    /**
     * Removing the pending pumpRunnable first means at most one delayed pump is ever waiting.
     */
    internal fun pump() {
        mainHandler.removeCallbacks(pumpRunnable)
        if (paused || queueBusy || readyQueue.isEmpty()) return

        // Example: if the last start was at 10,000 ms and now is 10,400 ms, wait is 600 ms, so
        // pump re-posts itself for then.
        val wait = lastQueueStartAt + QUEUE_GAP_MS - SystemClock.elapsedRealtime()
        if (wait > 0) {
            mainHandler.postDelayed(pumpRunnable, wait)
            return
        }

        val activity = currentActivity()
        if (activity == null) {
            mainHandler.postDelayed(pumpRunnable, NO_ACTIVITY_RETRY_MS)
            return
        }

        // Entries that became busy or already hold enough ads while waiting are dropped. The first
        // still-needed id is loaded and the loop returns, so one call starts at most one load.
        while (readyQueue.isNotEmpty()) {
            val st = readyQueue.removeFirst()
            st.queued = false
            // Đang load/lên lịch? -> bỏ, lấy cái sau.
            if (st.inFlight || st.timer != null) continue
            // Đã đủ slot (và không đang đuổi) ở thời điểm bung -> bỏ.
            if (heldOf(st.id) >= desiredPerId(st) && !isChasing(st)) continue

            queueBusy = true
            lastQueueStartAt = SystemClock.elapsedRealtime()
            if (WLog.enabled)
                Log.d(TAG, "Hàng đợi: load [${st.tier}] ${st.id} (còn ${readyQueue.size} id chờ)")
            val gen = loadGeneration.get()
            loadOne(activity, st, gen, PumpDone(st))
            return
        }
    }

    /**
     * Evaluates every id, ordered by EvaluateTierKey and then EvaluateValueKey, so the ids that
     * come first schedule first.
     */
    internal fun evaluateAll() {
        idStates.values
            .sortedWith(compareBy<IdState>(EvaluateTierKey, EvaluateValueKey))
            .forEach(::evaluate)
    }

    /**
     * Gives manual -1, all 0, me 1, hi 2, and 3 for an unknown tier.
     */
    internal fun tierOrder(tier: String): Int {
        if (tier == TIER_MANUAL) return -1
        val i = TIER_LOAD.indexOf(tier)
        return if (i < 0) TIER_LOAD.size else i
    }

    /**
     * Gives manual 0, hi 1, me 2, all 3, and 4 for an unknown tier.
     */
    internal fun tierRank(tier: String): Int {
        val i = TIER_SHOW.indexOf(tier)
        return if (i < 0) TIER_SHOW.size else i
    }

    /**
     * A manual state stays active only while its id remains in manualIds; other states follow
     * activeIds, where an empty set means all ids are active.
     */
    internal fun isActive(st: IdState): Boolean =
        if (st.manual) manualIds.containsKey(st.id) else activeIds.isEmpty() || st.id in activeIds

    /**
     * Cancels the id's timer and queue slot and resets attempted, so evaluate ignores the id until
     * it is loaded again. Ads it already holds stay in the pool.
     */
    internal fun retire(st: IdState) {
        st.timer?.let(mainHandler::removeCallbacks)
        st.timer = null
        if (st.queued) { readyQueue.remove(st); st.queued = false }
        st.attempted = false
        st.failStreak = 0
        st.chaseNetwork = ""
    }

    fun isAdReady(): Boolean = poolCount > 0

    fun getLoadedCount(): Int = poolCount

    fun getTargetCount(): Int = targetCount

    fun getCommonCount(): Int = commonCount

    fun getNetworkCount(network: String): Int {
        val key = normalizeNetwork(network)
        if (key.isEmpty()) return 0
        return networkCounts[key] ?: 0
    }

    fun isLoading(): Boolean = inFlightCount > 0

    /**
     * Duo slots only take common (non-target) ads. Example: LAYOUT_DUO with 3 rounds needs
     * commonCount of at least 6; single with 0 rounds needs poolCount of at least 1.
     */
    fun isReadyFor(layoutType: Int, rounds: Int): Boolean {
        if (layoutType == LAYOUT_SPLIT) return isReadyForSplit(rounds)
        val slots = slotsOf(layoutType)
        return (if (slots >= 2) commonCount else poolCount) >= slots * maxOf(1, rounds)
    }

    /**
     * Example: plan '1,2,2' needs 5 ads in all, 4 of them common; an invalid plan parses to empty
     * and is never ready.
     */
    fun isReadyForPlan(plan: String): Boolean {
        val parsed = parsePlan(plan)
        return parsed.isNotEmpty() && poolCount >= slotsOfPlan(parsed) &&
            commonCount >= duoSlotsOfPlan(parsed)
    }

    // Split: đủ ad chính cho các lượt và đủ ad thường phía sau cho dải dưới.
    private fun isReadyForSplit(rounds: Int): Boolean {
        // Example: with rounds 2, flags [T,T,F,F,T,F,F,F] and stripMinAds 4, indices 2 to 7 hold
        // five non-target ads, so the split is ready.
        val flags = orderedTargetFlags
        val top = maxOf(1, rounds)
        if (flags.size < top) return false
        return (top until flags.size).count { !flags[it] } >= stripMinAds
    }

    /**
     * Returns duo only when the first ad in show order is not a target and there are 2 × rounds
     * common ads; otherwise it returns single.
     */
    fun bestLayoutFor(rounds: Int): Int {
        val r = maxOf(1, rounds)
        return if (topTargetNetwork.isEmpty() && commonCount >= slotsOf(LAYOUT_DUO) * r) LAYOUT_DUO
        else LAYOUT_SINGLE
    }

    fun startFARetry() {
        runOnMain(FARetryAction)
    }

    /**
     * Sets paused directly on the calling thread, so skipReason and pump stop starting loads;
     * nothing here cancels loads already in flight. Each call restarts the PAUSE_MAX_MS watchdog
     * window.
     */
    fun pauseLoading() {
        paused = true
        mainHandler.removeCallbacks(pauseWatchdog)
        mainHandler.postDelayed(pauseWatchdog, PAUSE_MAX_MS)
        if (WLog.enabled)
            Log.d(TAG, "pauseLoading: FA đang show, ngừng bắt đầu request mới (pool $poolCount)")
    }

    fun resumeLoading() {
        runOnMain(ResumeLoadingAction)
    }

    /**
     * Always cancels the watchdog. If paused, it then re-evaluates every id and starts the queue,
     * because a pump that returned while paused did not re-post itself.
     */
    internal fun doResume() {
        mainHandler.removeCallbacks(pauseWatchdog)
        if (!paused) return
        paused = false
        if (WLog.enabled)
            Log.d(TAG, "resumeLoading: chạy lại lịch (pool $poolCount, ${readyQueue.size} id chờ)")
        evaluateAll()
        pump()
    }

    /**
     * Parses on the caller's thread and applies the result on main. Example: ' a, ,test' becomes
     * {a, TEST_AD_UNIT_ID}.
     */
    fun setActiveIds(ids: String) {
        val set = ids.split(',').map { normId(it) }.filter { it.isNotEmpty() }.toSet()
        runOnMain(SetActiveIdsAction(set))
    }

    /**
     * Each item is split at its last colon into id and value. Example: 'x:1.5,y:3,z' keeps x and y
     * and drops z, which has no value; toMap preserves the comparator's order, and for a duplicate
     * id the later entry wins.
     */
    fun setManualIds(spec: String) {
        val map = spec.split(',')
            .mapNotNull { item ->
                val id = normId(item.substringBeforeLast(':'))
                val v = item.substringAfterLast(':', "").trim().toFloatOrNull()
                if (id.isNotEmpty() && v != null) id to v else null
            }
            .sortedWith(DescendingByValueComparator())
            .toMap()
        runOnMain(SetManualIdsAction(map))
    }

    /**
     * Accepts ',', ';' and '|' as separators and drops items without a positive count. Example:
     * 'meta:2;admob:x' becomes {facebook=2}.
     */
    fun setTargetCaps(spec: String) {
        val map = spec.split(',', ';', '|').mapNotNull { item ->
            val k = normalizeNetwork(item.substringBefore(':'))
            val n = item.substringAfter(':', "").trim().toIntOrNull() ?: 0
            if (k.isNotEmpty() && n > 0) k to n else null
        }.toMap()
        runOnMain(TargetCapsAction(map))
    }

    /**
     * Targets may also be adapter class names. Example:
     * 'com.google.ads.mediation.facebook.FacebookMediationAdapter' normalizes to 'facebook'.
     */
    fun setConfig(targets: String, maxPerId: Int, preloadDelaySeconds: Int) {
        val set = targets.split(',', ';', '|')
            .map(::normalizeNetwork)
            .filter { it.isNotEmpty() }
            .toSet()
        runOnMain(SetConfigAction(set, maxPerId, preloadDelaySeconds))
    }

    /**
     * Returns false with the container unchanged when there are no ads or the layout has no ad
     * views; any exception also returns false.
     */
    internal fun showRound(
        ads: List<PoolAd>,
        roundIndex: Int,
        slotsPerRound: Int,
        container: ViewGroup,
        activity: Activity,
        layoutResId: Int,
    ): Boolean {
        if (ads.isEmpty()) {
            if (WLog.enabled)
                Log.w(TAG, "showRound: lượt $roundIndex không có ad nào")
            return false
        }
        return try {
            val root = LayoutInflater.from(activity).inflate(layoutResId, container, false)
            // A single-slot layout must have a NativeAdView as its root; any other root throws
            // here and the exception is caught below.
            val views = if (slotsPerRound <= 1) {
                listOf(root as NativeAdView)
            } else {
                listOfNotNull(
                    root.findViewById<NativeAdView>(R.id.ad_view_1),
                    root.findViewById<NativeAdView>(R.id.ad_view_2),
                )
            }
            if (views.isEmpty()) {
                if (WLog.enabled) Log.e(TAG, "showRound: layout không có NativeAdView nào")
                return false
            }
            val roundAds = ads.take(views.size)
            if (roundAds.size < views.size) {
                // Example: a duo layout with one ad left hides ad_view_2 and fills only ad_view_1.
                views.drop(roundAds.size).forEach { it.visibility = View.GONE }
                if (WLog.enabled)
                    Log.w(TAG, "showRound: lượt $roundIndex chỉ có ${roundAds.size}/${views.size} ad -> ẩn ô thừa")
            }

            // Views already in the container get NativeAdView.destroy before they are detached.
            for (i in 0 until container.childCount)
                destroyAdViewsIn(container.getChildAt(i))
            container.removeAllViews()
            container.addView(root)

            val fitMedia = layoutResId in FIT_MEDIA_LAYOUTS
            // Binding is posted to run after the new root's first layout pass, so the logged sizes
            // are real measured sizes.
            root.post {
                if (WLog.enabled)
                    Log.d(TAG, "showRound: root sau frame đầu = ${root.width}x${root.height}")

                roundAds.forEachIndexed { i, e ->
                    val v = views[i]
                    val m = v.findViewById<MediaView>(R.id.ad_media)
                    if (WLog.enabled)
                        Log.d(TAG, "showRound: media ô ${i + 1} = ${m?.width}x${m?.height}")
                    bindAdToView(e, v, fitMedia)
                    v.setNativeAd(e.ad)
                }
            }

            // Ads count as shown from this point, before the posted bind runs, and removeShownAds
            // will destroy them.
            for (e in roundAds) if (!shownAds.contains(e)) shownAds.add(e)
            if (WLog.enabled)
                Log.d(TAG, "Show lượt #${roundIndex + 1} — lấp ${roundAds.size}/$slotsPerRound ô: " +
                    roundAds.joinToString(transform = RoundNameFormatter))
            true
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "showRound error: ${e.message}", e)
            false
        }
    }

    /**
     * Walks the whole subtree, destroying each NativeAdView it finds and not descending into it.
     */
    internal fun destroyAdViewsIn(root: View?) {
        when (root) {
            null -> {}
            is NativeAdView -> root.destroy()
            is ViewGroup -> for (i in 0 until root.childCount)
                destroyAdViewsIn(root.getChildAt(i))
        }
    }

    fun destroy() {
        releaseAll("destroyed")
    }

    fun clear() {
        releaseAll("cleared (SDK vẫn giữ)")
    }

    /**
     * Runs the release on the UI thread, through the activity when there is one and otherwise
     * through a main-handler post.
     */
    private fun releaseAll(reason: String) {
        val activity = currentActivity()
        if (activity != null) activity.runOnUiThread { doRelease(reason) }
        else mainHandler.post { doRelease("$reason (no activity)") }
    }

    /**
     * The generation bump comes first, so any load that completes afterwards destroys its ad
     * instead of adding it to the emptied pool.
     */
    private fun doRelease(reason: String) {
        invalidateLoading()
        pool.forEach { it.ad.destroy() }
        pool.clear()
        updateCounts()
        shownAds.clear()
        sessionAds = null
        if (WLog.enabled) Log.d(TAG, "NativeFAManager $reason")
    }

    /**
     * Drops all id states, so the next loadFATriple recreates them, picking up manualIds at that
     * time. It also resets preloadEnabled and paused.
     */
    private fun invalidateLoading() {
        loadGeneration.incrementAndGet()
        idStates.values.forEach { it.timer?.let(mainHandler::removeCallbacks) }
        idStates.clear()
        readyQueue.clear()
        queueBusy = false
        inFlightCount = 0
        preloadEnabled = false
        paused = false
        mainHandler.removeCallbacks(pumpRunnable)
        mainHandler.removeCallbacks(pauseWatchdog)
    }

    /**
     * On the main thread the block runs inline and finishes before the caller continues; from any
     * other thread it is posted.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    private fun currentActivity(): Activity? = try {
        UnityPlayer.currentActivity
    } catch (e: Exception) {
        if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
        null
    }

    /**
     * Exceptions from UnitySendMessage are logged and swallowed, so a failed callback never
     * interrupts the load or show path.
     */
    internal fun sendToUnity(callback: String, data: String = "") {
        try {
            UnityPlayer.UnitySendMessage(unityGameObjectName, callback, data)
            if (WLog.enabled) Log.d(TAG, "Sent to Unity [$unityGameObjectName.$callback]: $data")
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "UnitySendMessage failed: ${e.message}", e)
        }
    }

    /**
     * Example: a pool of 5 with targets {facebook} and 2 facebook ads gives poolCount 5,
     * targetCount 2 and commonCount 3. An empty target set makes every ad common.
     */
    internal fun updateCounts() {
        poolCount = pool.size
        targetCount = if (targetNetworks.isEmpty()) 0 else
            pool.count { it.network in targetNetworks }
        commonCount = poolCount - targetCount
        networkCounts = PoolAdGrouping(pool).eachCount()
        val ordered = orderedAds()
        topTargetNetwork = ordered.firstOrNull()?.takeIf(::isTarget)?.network.orEmpty()
        orderedTargetFlags = BooleanArray(ordered.size) { isTarget(ordered[it]) }
    }

    /**
     * Example: 'com.google.ads.mediation.facebook.FacebookMediationAdapter' gives 'facebook',
     * 'a.b.MyAdapter' gives 'myadapter', and a null or blank name gives ''.
     */
    internal fun networkKeyOf(adapterClassName: String?): String {
        val cls = adapterClassName?.trim()?.lowercase(Locale.ROOT)
        if (cls.isNullOrEmpty()) return ""
        return if (cls.startsWith(ADAPTER_PACKAGE))
            cls.removePrefix(ADAPTER_PACKAGE).substringBefore('.')
        else cls.substringAfterLast('.')
    }

    /**
     * A dotted input is treated as an adapter class name before aliases apply. Example: ' Meta '
     * gives 'facebook'.
     */
    internal fun normalizeNetwork(raw: String): String {
        val key = raw.trim().lowercase(Locale.ROOT)
        if (key.isEmpty()) return ""
        val core = if ('.' in key) networkKeyOf(key) else key
        return NETWORK_ALIASES[core] ?: core
    }

    internal fun isTarget(e: PoolAd): Boolean = e.network in targetNetworks

    /**
     * Returns false for a blank network or when the first ad in show order is not a target.
     */
    fun isTopNetwork(network: String): Boolean {
        val key = normalizeNetwork(network)
        return key.isNotEmpty() && key == topTargetNetwork
    }

    internal fun getStripAutoNextMs(): Long = stripAutoNextMs

    /**
     * Returns true exactly when takeForSmall(reserve) would find an ad, because commonCount equals
     * the number of non-target ads in the pool.
     */
    internal fun hasAdForSmall(reserve: Int): Boolean = commonCount > reserve

    /**
     * Leaves the first reserve common ads in show order in the pool, takes the next one out, and
     * re-evaluates its id so a replacement can be scheduled. Example: with reserve 2 and common
     * ads [c1,c2,c3], it returns c3.
     */
    internal fun takeForSmall(reserve: Int): PoolAd? {
        val e = orderedAds()
            .filterNot(::isTarget)
            .getOrNull(reserve) ?: run {
                if (WLog.enabled)
                    Log.d(TAG, "takeForSmall: sau $reserve ad chung dự trữ không còn ad chung " +
                        "(pool $poolCount, target $targetCount)")
                return null
            }
        pool.remove(e)
        updateCounts()
        if (WLog.enabled)
            Log.d(TAG, "takeForSmall: lấy [${e.tier}] ${e.network.ifEmpty { "?" }} sau " +
                "$reserve ad dự trữ, pool còn $poolCount")
        idStates[e.adUnitId]?.let(::evaluate)
        return e
    }

    /**
     * Applied directly, without a main-thread hop. Example: (0, 3) gives 1 ad and 3000 ms, and a
     * negative number of seconds gives 0.
     */
    fun setStripConfig(minAds: Int, autoNextSeconds: Int) {
        stripMinAds = maxOf(1, minAds)
        stripAutoNextMs = maxOf(0, autoNextSeconds) * 1000L
        if (WLog.enabled)
            Log.d(TAG, "setStripConfig: dải dưới cần $stripMinAds ad thường, tự next sau ${stripAutoNextMs}ms")
    }

    /**
     * Returns a new sorted list, leaving the pool untouched; the four comparator keys apply in
     * turn, and seq breaks remaining ties.
     */
    private fun orderedAds(): List<PoolAd> {
        return pool.sortedWith(
            compareBy<PoolAd>(OrderedTierRankKey, OrderedValueKey, TargetNetworkFirst(targetNetworks), OrderedSeqKey)
        )
    }

    /**
     * Picks one network when a network is given, otherwise only non-target ads when excludeTarget
     * is true, otherwise the whole pool. liveSessionAds filters the snapshot on every read, so ads
     * removed later drop out.
     */
    internal fun beginShowSession(network: String = "", excludeTarget: Boolean = false) {
        val key = normalizeNetwork(network)
        val ordered = orderedAds()
        val chosen = when {
            // A network key that matches nothing gives an empty session rather than falling back
            // to the whole pool.
            key.isNotEmpty() -> ordered.filter { it.network == key }                  // 1 loại ad mạng
            excludeTarget    -> ordered.filterNot { isTarget(it) }                    // ad chung
            else             -> ordered                                               // cả pool
        }
        sessionAds = chosen
        if (WLog.enabled) {
            val scope = when {
                key.isNotEmpty() -> "chỉ ad $key"
                excludeTarget    -> "chỉ ad ngoài target ($targetNetworks)"
                else             -> "cả pool"
            }
            Log.d(TAG, "Chụp ${sessionAds?.size} ad cho phiên show — $scope")
        }
    }

    internal fun endShowSession() { sessionAds = null }

    /**
     * Keeps snapshot order but drops ads that are no longer in the pool.
     */
    internal fun liveSessionAds(): List<PoolAd> {
        val snap = sessionAds ?: orderedAds()
        return snap.filter { it in pool }
    }

    /**
     * The first targetRounds ordered ads (at least one) become the session; the remaining
     * non-target ads are returned reversed for the strip. Example: ordered [A,B,c1,T,c2] with 2
     * rounds gives session [A,B] and strip [c2,c1].
     */
    internal fun beginSplitSession(targetRounds: Int): List<PoolAd> {
        val ordered = orderedAds()
        val top = ordered.take(maxOf(1, targetRounds)).also { sessionAds = it }
        return ordered.drop(top.size)
            .filterNot(::isTarget)
            .asReversed()
            .also {
                if (WLog.enabled)
                    Log.d(TAG, "Chụp ${top.size} ad chính + ${it.size} ad dải dưới cho phiên split")
            }
    }

    /**
     * Every optional view present in the layout is filled, hidden when its asset is null, and
     * registered on the NativeAdView.
     */
    private fun bindAdToView(e: PoolAd, adView: NativeAdView, fitMedia: Boolean) {
        val nativeAd = e.ad
        val isTargetAd = isTarget(e)
        watchVideo(nativeAd)

        adView.findViewById<TextView>(R.id.ad_headline)?.let { tv ->
            tv.text = nativeAd.headline
            adView.headlineView = tv
        }

        adView.findViewById<TextView>(R.id.ad_body)?.let { tv ->
            if (nativeAd.body != null) { tv.visibility = View.VISIBLE; tv.text = nativeAd.body }
            else tv.visibility = View.GONE
            adView.bodyView = tv
        }

        adView.findViewById<Button>(R.id.ad_call_to_action)?.let { btn ->
            if (nativeAd.callToAction != null) { btn.visibility = View.VISIBLE; btn.text = nativeAd.callToAction }
            else btn.visibility = View.GONE
            adView.callToActionView = btn
        }

        adView.findViewById<ImageView>(R.id.ad_app_icon)?.let { iv ->
            if (nativeAd.icon != null) {
                iv.visibility = View.VISIBLE
                iv.setImageDrawable(nativeAd.icon?.drawable)
            } else iv.visibility = View.GONE
            adView.iconView = iv
        }

        adView.findViewById<MediaView>(R.id.ad_media)?.let { mv ->
            mv.visibility = if (nativeAd.mediaContent != null) View.VISIBLE else View.GONE
            if (fitMedia) mv.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
            adView.mediaView = mv
        }

        adView.findViewById<TextView>(R.id.ad_advertiser)?.let { tv ->
            if (nativeAd.advertiser != null) { tv.visibility = View.VISIBLE; tv.text = nativeAd.advertiser }
            else tv.visibility = View.GONE
            // For target-network ads the advertiser text is still shown, but it is not registered
            // as the advertiser view.
            if (!isTargetAd) adView.advertiserView = tv
        }

        adView.findViewById<RatingBar>(R.id.ad_stars)?.let { bar ->
            if (nativeAd.starRating != null) { bar.visibility = View.VISIBLE; bar.rating = nativeAd.starRating!!.toFloat() }
            else bar.visibility = View.GONE
            adView.starRatingView = bar
        }

        adView.findViewById<View>(R.id.ad_gostore_btn)?.let { btn ->
            adView.storeView = btn
        }
        // Registered after ad_gostore_btn, so when a layout has both, the store text view is the
        // one storeView keeps.
        adView.findViewById<TextView>(R.id.ad_store)?.let { tv ->
            if (nativeAd.store != null) { tv.visibility = View.VISIBLE; tv.text = nativeAd.store }
            else tv.visibility = View.GONE
            adView.storeView = tv
        }
        adView.findViewById<AdChoicesView>(R.id.ad_choices)?.let { adView.adChoicesView = it }
    }

    /**
     * Binds without FIT_CENTER media and without setNativeAd; registerPage attaches the ad
     * afterwards.
     */
    internal fun bindPage(e: PoolAd, adView: NativeAdView) = bindAdToView(e, adView, false)

    /**
     * Returns early for an ad already shown, so through this path one ad is never set on a second
     * view.
     */
    internal fun registerPage(e: PoolAd, adView: NativeAdView, label: String = "Sequence") {
        if (shownAds.contains(e)) return
        adView.setNativeAd(e.ad)
        shownAds += e
        if (WLog.enabled)
            Log.d(TAG, "$label: đăng ký [${e.tier}] ${e.network.ifEmpty { "?" }} (${shownAds.size} ad đã hiện)")
    }

    /**
     * Ends the session, then destroys every shown ad and removes it from the pool.
     */
    fun removeShownAds() {
        endShowSession()
        if (shownAds.isEmpty()) return
        val touchedIds = LinkedHashSet<String>()
        for (e in shownAds) {
            e.ad.destroy()
            pool.remove(e)
            touchedIds += e.adUnitId
        }
        updateCounts()
        if (WLog.enabled)
            Log.d(TAG, "removeShownAds: gỡ ${shownAds.size} ad đã show, còn $poolCount ad chưa show")
        shownAds.clear()
        // Re-evaluates the ids that lost ads, then every chasing id, because per-network counts
        // may have dropped below their caps.
        for (id in touchedIds) idStates[id]?.let(::evaluate)
        idStates.values.filter { it.chaseNetwork.isNotEmpty() }.forEach(::evaluate)
    }

    /**
     * Example: with 7 live ads and 2 slots per round, round 3 starts at 6 and returns [ad6], while
     * round 4 returns empty.
     */
    internal fun adsForRound(roundIndex: Int, slotsEachRound: Int): List<PoolAd> {
        val ads = liveSessionAds()
        val from = roundIndex * slotsEachRound
        if (roundIndex < 0 || from >= ads.size) {
            if (WLog.enabled)
                Log.w(TAG, "adsForRound: lượt $roundIndex ngoài phạm vi (${ads.size} ad, $slotsEachRound ô/lượt)")
            return emptyList()
        }
        return ads.drop(from).take(slotsEachRound)
    }

    // Chia ad của phiên vào các lượt theo plan; ô duo chỉ nhận ad thường (ngoài target).
    internal fun allocate(plan: IntArray): List<List<PoolAd>> {
        val ads = liveSessionAds()
        val need = slotsOfPlan(plan)
        var duoLeft = duoSlotsOfPlan(plan)
        var commonLeft = ads.count { !isTarget(it) }
        // Checked up front: the plan must be non-empty, there must be enough ads in total, and
        // there must be enough common ads for all duo cells; otherwise the result is empty.
        if (plan.isEmpty() || ads.size < need || commonLeft < duoLeft) {
            if (WLog.enabled)
                Log.w(TAG, "allocate: plan ${plan.joinToString(",")} cần $need ad ($duoLeft ad thường cho ô duo), " +
                    "phiên chỉ có ${ads.size} ad ($commonLeft ad thường)")
            return emptyList()
        }

        // Example: plan [1,2] gives slotCounts [1,2] and cells (0,0), (1,0) and (1,1) before
        // sorting.
        val slotCounts = plan.map { slotsOf(it) }
        val cells = mutableListOf<Pair<Int, Int>>()
        slotCounts.forEachIndexed { round, n ->
            for (slot in 0 until n) cells.add(round to slot)
        }
        cells.sortWith(compareBy<Pair<Int, Int>>(AllocateSlotOrder(slotCounts), AllocateFirstKey, AllocateSecondKey))

        val rounds = slotCounts.map { arrayOfNulls<PoolAd>(it) }
        val remaining = ads.toMutableList()
        for ((round, slot) in cells) {
            val single = slotCounts[round] == 1
            val picked = if (!single) {
                remaining.first { !isTarget(it) }
            } else {
                // Example: for a session [c1,T1,c2] with commonLeft 2 and duoLeft 2, taking c1
                // would leave 1 common ad for 2 duo cells, so T1 is taken instead.
                val head = remaining.first()
                // Giữ lại ad thường cho các ô duo còn lại.
                if (!isTarget(head) && commonLeft - 1 < duoLeft) remaining.first { isTarget(it) } else head
            }
            remaining.remove(picked)
            if (!isTarget(picked)) commonLeft--
            if (!single) duoLeft--
            rounds[round][slot] = picked
        }

        val result = rounds.map { it.filterNotNull() }
        if (WLog.enabled) {
            val desc = result.mapIndexed { i, r ->
                "lượt ${i + 1}=" + r.joinToString("+") { it.network.ifEmpty { "?" } }
            }
            Log.d(TAG, "allocate plan ${plan.joinToString(",")}: ${desc.joinToString(" | ")}")
        }
        return result
    }

    internal fun slotsOf(layoutType: Int): Int = if (layoutType == LAYOUT_DUO) 2 else 1

    internal fun slotsOfPlan(plan: IntArray): Int = plan.sumOf { slotsOf(it) }

    /**
     * Example: plan [1,2,2] has 4 duo slots, and slotsOfPlan gives 5.
     */
    internal fun duoSlotsOfPlan(plan: IntArray): Int = plan.sumOf { if (slotsOf(it) >= 2) slotsOf(it) else 0 }

    /**
     * Any entry that is not an integer, is not positive, or equals LAYOUT_SPLIT rejects the whole
     * plan. Example: ' 1, 2 ,,2' gives [1,2,2], while '1,3' gives an empty plan.
     */
    internal fun parsePlan(plan: String): IntArray {
        val items = plan.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (items.isEmpty()) return intArrayOf()
        val result = IntArray(items.size)
        for ((i, s) in items.withIndex()) {
            val v = s.toIntOrNull()
            if (v == null || v <= 0 || v == LAYOUT_SPLIT) {
                if (WLog.enabled)
                    Log.w(TAG, "parsePlan: '$plan' có phần tử hỏng '$s' -> bỏ cả plan")
                return intArrayOf()
            }
            result[i] = v
        }
        return result
    }

    fun notifyInterstitialOpened() { sendToUnity(CB_ON_FS_OPENED, "Interstitial opened") }

    /**
     * Sends both the generic closed callback and the full-screen closed callback.
     */
    fun notifyInterstitialClosed() {
        sendToUnity(CB_ON_AD_CLOSED, "Interstitial closed")
        sendToUnity(CB_ON_FS_CLOSED, "Interstitial closed")
    }

    fun notifyInterstitialFailed(error: String) {
        sendToUnity(CB_ON_AD_FAILED, error)
        sendToUnity(CB_ON_FS_FAILED, error)
    }

    internal fun notifySequenceDone(viewed: Int, total: Int, seconds: Int, closedBy: String) {
        if (WLog.enabled)
            Log.d(TAG, "Sequence xong: xem $viewed/$total ad trong ${seconds}s, đóng bởi $closedBy")
        sendToUnity(CB_ON_SEQUENCE_DONE, "$viewed|$total|$seconds|$closedBy")
    }

    internal fun unityTargetName(): String = unityGameObjectName

    private fun reportTierDone(doneToken: String) {
        sendToUnity(CB_ON_FA_TIER_DONE, doneToken)
    }

    /**
     * Attaches VideoLifecycleLogger only when the creative has video content; a missing
     * mediaContent or a static image returns early.
     */
    private fun watchVideo(ad: NativeAd) {
        val mc = ad.mediaContent
        if (mc == null) {
            if (WLog.enabled) Log.d(TAG, "video: mediaContent null")
            return
        }
        if (!mc.hasVideoContent()) {
            if (WLog.enabled) Log.d(TAG, "video: creative la anh tinh (ratio ${mc.aspectRatio})")
            return
        }
        val vc = mc.videoController
        if (WLog.enabled)
            Log.d(TAG, "video: co video, ratio ${mc.aspectRatio}, duration ${mc.duration}, " +
                    "customControls ${vc.isCustomControlsEnabled}, muted ${vc.isMuted}")
        vc.setVideoLifecycleCallbacks(VideoLifecycleLogger())
    }

    /**
     * Trims the input and turns the literal 'test' into TEST_AD_UNIT_ID; a blank result lets
     * callers drop the id.
     */
    private fun normId(raw: String): String {
        val t = raw.trim()
        return if (t == "test") TEST_AD_UNIT_ID else t
    }
}
