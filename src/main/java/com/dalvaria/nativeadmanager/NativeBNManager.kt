/*
 * Keeps a pool of preloaded AdMob native ads for a Unity game, split into tiers, and reports load,
 * click, impression, revenue and progress events to a Unity GameObject through UnitySendMessage.
 * loadTriple and loadManual turn their arguments into ordered (tier, id) lists and pass them to
 * loadEntry, which requests one id at a time: loadOne builds the AdLoader on a background thread,
 * sends the request on the main thread, and the loader callbacks store the ad or record the
 * failure before loadEntry moves to the next id. Failed ids come back through scheduleIdRetry with
 * exponential backoff, and takeHighest hands out the best cached ad and then refills from
 * lastEntry. A generation counter, bumped by clear or destroy, makes callbacks and retries from an
 * earlier run stop without touching state, while a self-rescheduling main-thread tick destroys ads
 * older than maxAgeMs.
 */
package com.dalvaria.nativeadmanager

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.unity3d.player.UnityPlayer
import kotlin.math.min
import kotlin.math.pow

object NativeBNManager {
    private const val TAG = "NativeBNManager"

    /**
     * These strings are method names called on the Unity GameObject named by unityGameObjectName,
     * so they must match the receiving script.
     */
    private const val CB_ON_AD_FAILED     = "OnBannerFailed"
    private const val CB_ON_AD_LOADED     = "OnBannerLoaded"
    private const val CB_ON_AD_CLICKED    = "OnBannerClicked"
    private const val CB_ON_AD_IMPRESSION = "OnBannerImpression"
    private const val CB_ON_ID_IMPRESSION = "OnBannerIdImpression"
    private const val CB_ON_TIER_DONE     = "OnBannerTierDone"
    private const val CB_ON_AD_PAID       = "OnBannerPaid"
    private const val CB_ON_REQUEST       = "OnBannerRequest"

    // ad unit test chung của Google (chỉ dùng để test, không kiếm tiền)
    private const val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

    /**
     * TIER_LOAD sets the request order within a set and also the order startRetry schedules
     * retries in; TIER_SHOW is the order takeHighest searches, with manual first.
     */
    private val TIER_LOAD = listOf("all", "me", "hi")
    private val TIER_SHOW = listOf("manual", "hi", "me", "all")
    /**
     * Pools are keyed by ad unit id and keep insertion order, so an automatic tier hands out its
     * oldest ad first; storing the same id again in a tier replaces and destroys the earlier ad.
     */
    private val loadedByTier = linkedMapOf(
        "manual" to linkedMapOf<String, NativeAd>(),
        "hi" to linkedMapOf<String, NativeAd>(),
        "me" to linkedMapOf<String, NativeAd>(),
        "all" to linkedMapOf<String, NativeAd>()
    )
    /**
     * poolCount caches the total number of pooled ads and is recomputed after every add, take or
     * purge, so the getters never walk the maps.
     */
    @Volatile private var poolCount = 0
    @Volatile internal var loadingCount = 0
    internal var unityGameObjectName = "NativeAdManager"

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * AdLoader construction is tried on this dedicated thread first; if it throws, loadOne builds
     * the loader again on the main thread.
     */
    private val buildHandler = Handler(
        HandlerThread("BannerAdLoaderBuild").apply { start() }.looper
    )

    // retry cho id manual + id tier bị fail
    internal val pendingRetries = ArrayList<Runnable>()
    /**
     * failedIds holds tier ids that failed during a pass, one entry per id, until startRetry turns
     * them into timed retries.
     */
    private val failedIds = ArrayList<Pair<String, String>>()
    /**
     * retryAttempts counts consecutive retries per id to size the backoff; storeAd removes the
     * count after a success.
     */
    private val retryAttempts = LinkedHashMap<String, Int>()
    /**
     * inFlight holds ids with a request outstanding and scheduledRetry holds ids with a posted
     * retry; loadEntry skips both so one id never has two requests.
     */
    internal val inFlight = LinkedHashSet<String>()
    internal val scheduledRetry = LinkedHashSet<String>()

    /**
     * lastEntry is the merged set of requested (tier, id) pairs, unique by id with manual entries
     * first; refill replays it.
     */
    private val lastEntry = ArrayList<Pair<String, String>>()
    /**
     * An empty activeIds means no filter, so isActive accepts every id.
     */
    internal var activeIds: Set<String> = emptySet()

    // id nạp theo yêu cầu (manual): id -> ecpm
    internal var manualIds: Map<String, Float> = emptyMap()

    /**
     * A value of zero or less turns expiry off in purgeExpired and schedulePurge.
     */
    @Volatile private var maxAgeMs = 0L
    /**
     * Each load chain and retry captures loadGeneration; once invalidateLoading raises it, their
     * callbacks return early.
     */
    private var loadGeneration = 0
    private val loadedAt = LinkedHashMap<String, Long>()

    private val purgeTick = Runnable {
        purgeExpired()
        schedulePurge()
    }

    /**
     * The TierDone token is built from the raw arguments before normalising, so loadTriple("a",
     * "", "test", ...) reports "a||test" while buildEntry loads [("all", test unit), ("hi", "a")];
     * it is sent on the early exits and when loadEntry reaches the end of the list, but not if
     * clear or destroy cuts the walk short.
     */
    fun loadTriple(
        idHi: String,
        idMe: String,
        idAll: String,
        maxAgeMillis: Int,
        gameObjectName: String
    ) {
        unityGameObjectName = gameObjectName
        maxAgeMs = maxAgeMillis.toLong()

        val token = "$idHi|$idMe|$idAll"

        val activity = currentActivity()
        if (activity == null) {
            if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> báo fail")
            sendToUnity(CB_ON_AD_FAILED, "false|Không lấy được activity")
            reportTierDone(token)
            return
        }
        if (!AdmobSdkState.isReady()) {
            if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng. Unity phải gọi markSdkReady() sau khi init AdMob.")
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            reportTierDone(token)
            return
        }

        val entry = buildEntry(idHi, idMe, idAll)

        activity.runOnUiThread {
            // Ids already registered as manual are skipped here, because loadManual owns their
            // loading and retries.
            val effective = entry.filterNot { it.second in manualIds }
            if (effective.isEmpty()) {
                // Bộ rỗng = xong việc ngay, vẫn phải báo TierDone.
                if (WLog.enabled) Log.w(TAG, "Bộ rỗng (không có id hợp lệ) -> báo tier done")
                reportTierDone(token)
                return@runOnUiThread
            }

            if (WLog.enabled) {
                Log.d(TAG, "Load bộ ${effective.map { it.first }} = ${effective.map { it.second }}")
            }
            // Only ids not already present are added, so an id keeps the tier it was first
            // requested under.
            for (entry in effective) {
                if (lastEntry.none { it.second == entry.second }) lastEntry.add(entry)
            }

            // Purging first means expired ads no longer count as cached, so their ids can be
            // requested again in this pass.
            purgeExpired()
            schedulePurge()

            loadEntry(activity, effective, 0, loadGeneration, token)
        }
    }

    /**
     * Returns pairs in TIER_LOAD order ("all", "me", "hi") and drops ids that are blank after
     * trimming.
     */
    private fun buildEntry(idHi: String, idMe: String, idAll: String): List<Pair<String, String>> {
        val byTier = mapOf("hi" to idHi, "me" to idMe, "all" to idAll)
        return TIER_LOAD.map { t -> t to normId(byTier[t].orEmpty()) }
            .filter { it.second.isNotEmpty() }
    }

    /**
     * The literal "test", after trimming, is swapped for the test ad unit.
     */
    private fun normId(id: String): String {
        val v = id.trim()
        return if (v == "test") TEST_AD_UNIT_ID else v
    }

    /**
     * Manual ids count as active even when they are missing from activeIds.
     */
    private fun isActive(id: String) = id in manualIds || activeIds.isEmpty() || id in activeIds

    /**
     * The comma list is parsed on the caller's thread and applied on the main thread; pruning
     * lastEntry and failedIds stops refill and startRetry from reloading retired ids, while ads
     * already in the pool stay, and posted retries check isActive again when they run.
     */
    fun setActiveIds(ids: String) {
        val set = ids.split(',').map { normId(it) }.filter { it.isNotEmpty() }.toSet()
        mainHandler.post {
            activeIds = set
            lastEntry.removeAll { e -> !isActive(e.second) }
            failedIds.removeAll { e -> !isActive(e.second) }
            if (WLog.enabled) Log.d(TAG, "setActiveIds: ${set.size} id đang dùng, còn nạp lại ${lastEntry.map { it.second }}")
        }
    }

    /**
     * The spec is "id:ecpm" entries joined by commas; for "a:1.5, b:3,c" the result is b=3.0 then
     * a=1.5, and "c" is dropped because it has no ecpm. Unlike loadTriple, early exits send
     * nothing to Unity and no TierDone token is passed.
     */
    fun loadManual(
        spec: String,
        maxAgeMillis: Int,
        gameObjectName: String
    ) {
        unityGameObjectName = gameObjectName
        maxAgeMs = maxAgeMillis.toLong()

        val parsed: Map<String, Float> = spec.split(',').mapNotNull { entry ->
            val id = normId(entry.substringBeforeLast(':'))
            val ecpm = entry.substringAfterLast(':', "").trim().toFloatOrNull()
            if (id.isEmpty() || ecpm == null) null else id to ecpm
        }.sortedByDescending { it.second }.toMap()

        val activity = currentActivity()
        if (activity == null) {
            if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> bỏ lượt nạp id manual")
            return
        }
        if (!AdmobSdkState.isReady()) {
            if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng -> bỏ lượt nạp id manual")
            return
        }

        activity.runOnUiThread {
            // Ids left out of the new spec lose manual status and are then filtered by activeIds
            // like any tier id.
            manualIds = parsed

            val entry = parsed.keys.map { "manual" to it }
            // Old manual entries and tier entries for ids that are now manual are removed, then
            // the manual ids go to the front so refill tries them first, highest ecpm first.
            lastEntry.removeAll { it.first == "manual" || it.second in parsed }
            lastEntry.addAll(0, entry)

            if (WLog.enabled) Log.d(TAG, "loadManual: $parsed")

            // Chỉ load qua loadGeneration hiện tại; id đã có trong pool
            // sẽ tự bị bỏ qua trong loadEntry.
            loadEntry(activity, entry, 0, loadGeneration, null)
        }
    }

    /**
     * Walks the list one id at a time: skipped ids recurse straight to i + 1, and loaded ids
     * advance only from the loadOne callback, so requests in one list run one after another.
     */
    private fun loadEntry(
        activity: Activity,
        entry: List<Pair<String, String>>,
        i: Int,
        gen: Int,
        doneToken: String?
    ) {
        if (gen != loadGeneration) return
        if (i !in entry.indices) {
            doneToken?.let { reportTierDone(it) }
            return
        }
        val (tier, id) = entry[i]
        if (!isActive(id) || isIdCached(id) || id in inFlight || id in scheduledRetry) {
            if (WLog.enabled) {
                Log.d(TAG, "Bỏ qua [$tier] $id (id đã nghỉ / đã có ad cache / đang load / đang chờ retry)")
            }
            loadEntry(activity, entry, i + 1, gen, doneToken)
            return
        }
        // Resting manual ids get a retry scheduled right away, which waits out the remaining rest;
        // tier ids wait in failedIds until startRetry.
        if (ReloadFailLimit.isResting(id)) {
            if (WLog.enabled) Log.d(TAG, "Bỏ qua [$tier] $id (đang nghỉ do lỗi liên tục)")
            if (tier == "manual") scheduleIdRetry(activity, tier, id, gen)
            else rememberFailed(tier, id)
            loadEntry(activity, entry, i + 1, gen, doneToken)
            return
        }
        loadOne(activity, id, tier, gen) { ok ->
            if (gen != loadGeneration) return@loadOne
            if (!ok) {
                if (tier == "manual") scheduleIdRetry(activity, tier, id, gen)
                else rememberFailed(tier, id)
            }
            loadEntry(activity, entry, i + 1, gen, doneToken)
        }
    }

    private fun reportTierDone(token: String) {
        sendToUnity(CB_ON_TIER_DONE, token)
    }

    /**
     * OnBannerFailed is sent only when the pool is empty and nothing is in flight; retries are
     * then scheduled with "all" first and unknown tiers last, and failedIds is emptied.
     */
    fun startRetry() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            if (poolCount == 0 && inFlight.isEmpty()) {
                if (WLog.enabled) Log.w(TAG, "Hết list, pool vẫn rỗng -> $CB_ON_AD_FAILED")
                sendToUnity(CB_ON_AD_FAILED, "false|Không load được ad nào")
            }

            val retry = failedIds.sortedBy { tierOrder(it.first) }
            failedIds.clear()
            if (retry.isNotEmpty() && WLog.enabled) Log.d(TAG, "${retry.size} id fail sẽ retry nền")
            for ((tier, id) in retry) scheduleIdRetry(activity, tier, id, loadGeneration)
        }
    }

    private fun isIdCached(id: String): Boolean = loadedByTier.any { it.value.containsKey(id) }

    /**
     * If an id fails under several tiers, the first tier recorded is kept.
     */
    private fun rememberFailed(tier: String, id: String) {
        if (!isActive(id)) return
        if (failedIds.none { it.second == id }) failedIds.add(tier to id)
    }

    /**
     * Tiers outside TIER_LOAD sort after it: "all" gives 0, "hi" 2, "manual" 3.
     */
    private fun tierOrder(tier: String): Int {
        val i = TIER_LOAD.indexOf(tier)
        return if (i < 0) TIER_LOAD.size else i
    }

    /**
     * The id is marked in flight before the thread hop so that other passes skip it meanwhile; pre
     * is null when the background build threw, and the build is then retried on the main thread.
     */
    private fun loadOne(activity: Activity, adUnitId: String, tier: String, gen: Int, done: (Boolean) -> Unit) {
        inFlight.add(adUnitId)
        loadingCount = inFlight.size
        val startedAt = SystemClock.elapsedRealtime()

        buildHandler.post {
            val pre = try {
                buildLoader(activity, adUnitId, tier, gen, startedAt, done)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Dựng AdLoader nền lỗi [$tier] $adUnitId: ${e.message}", e)
                null
            }

            mainHandler.post {
                // The generation is checked again after the thread hop, so a load cancelled in
                // between never reaches loadAd. It leaves inFlight alone: the cancel emptied it,
                // and a new load of the same id may have marked it again.
                if (gen != loadGeneration) return@post
                val loader = try {
                    pre ?: buildLoader(activity, adUnitId, tier, gen, startedAt, done)
                } catch (e: Exception) {
                    if (WLog.enabled) Log.e(TAG, "Dựng AdLoader main lỗi [$tier] $adUnitId: ${e.message}", e)
                    inFlight.remove(adUnitId)
                    loadingCount = inFlight.size
                    done(false)
                    return@post
                }
                loader.loadAd(AdRequest.Builder().build())
            }
        }
    }

    /**
     * Every callback captured gen: a stale success destroys its ad and a stale failure is ignored;
     * otherwise both clear inFlight before calling done.
     */
    private fun buildLoader(
        activity: Activity,
        adUnitId: String,
        tier: String,
        gen: Int,
        startedAt: Long,
        done: (Boolean) -> Unit
    ): AdLoader {
        return AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad ->
                if (gen != loadGeneration) { ad.destroy(); return@forNativeAd }
                inFlight.remove(adUnitId)
                loadingCount = inFlight.size
                sendToUnity(CB_ON_REQUEST, RequestReport.loaded(adUnitId, ad, startedAt))
                // The revenue message is "valueMicros|currencyCode|precisionType|source".
                ad.setOnPaidEventListener { value ->
                    sendToUnity(CB_ON_AD_PAID,
                        "${value.valueMicros}|${value.currencyCode}|${value.precisionType}" +
                        "|${PaidReport.source(adUnitId, ad)}")
                }
                storeAd(tier, adUnitId, ad)
                done(true)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (gen != loadGeneration) return
                    inFlight.remove(adUnitId)
                    loadingCount = inFlight.size
                    sendToUnity(CB_ON_REQUEST, RequestReport.failed(adUnitId, error, startedAt))
                    if (WLog.enabled) Log.e(TAG, "Load lỗi [$tier] $adUnitId [${error.code}]: ${error.message}")
                    // The failure goes to ReloadFailLimit, whose isResting and restLeftMs later
                    // gate loadEntry and scheduleIdRetry for this id.
                    ReloadFailLimit.onFail(TAG, adUnitId, error.code)
                    done(false)
                }

                override fun onAdClicked() { sendToUnity(CB_ON_AD_CLICKED, "Ad clicked") }

                override fun onAdImpression() {
                    // The per-id impression is sent only while an active-id filter is set and only
                    // for non-manual ids.
                    if (activeIds.isNotEmpty() && !manualIds.containsKey(adUnitId)) {
                        sendToUnity(CB_ON_ID_IMPRESSION, adUnitId)
                    }
                    sendToUnity(CB_ON_AD_IMPRESSION, "Ad impression")
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(true)
                            .build()
                    )
                    .setAdChoicesPlacement(
                        1
                    )
                    .build()
            )
            .build()
    }

    /**
     * The same id pooled under another tier is left untouched; a successful store clears the
     * backoff count, and the purge timer is rescheduled because the oldest ad may have changed.
     */
    private fun storeAd(tier: String, adUnitId: String, ad: NativeAd) {
        loadedByTier.getOrPut(tier) { linkedMapOf() }.put(adUnitId, ad)?.destroy()
        loadedAt[adUnitId] = SystemClock.elapsedRealtime()
        poolCount = loadedByTier.values.sumOf { it.size }
        retryAttempts.remove(adUnitId)
        ReloadFailLimit.onSuccess(adUnitId)
        if (WLog.enabled) Log.d(TAG, "Loaded [$tier] $adUnitId (pool $poolCount)")
        schedulePurge()
        sendToUnity(CB_ON_AD_LOADED, "true")
    }

    /**
     * An ad with no load time is treated as loaded at 0 and is purged; with maxAgeMs 60000, an ad
     * stored at 10000 is purged once now reaches 70000, because the check is >=.
     */
    private fun purgeExpired(): Int {
        if (maxAgeMs <= 0L) return 0
        val now = SystemClock.elapsedRealtime()
        var purged = 0
        for (pool in loadedByTier.values) {
            val it = pool.entries.iterator()
            while (it.hasNext()) {
                val e = it.next()
                if (now - (loadedAt[e.key] ?: 0L) >= maxAgeMs) {
                    e.value.destroy()
                    loadedAt.remove(e.key)
                    it.remove()
                    purged++
                }
            }
        }
        if (purged > 0) {
            poolCount = loadedByTier.values.sumOf { it.size }
            if (WLog.enabled) Log.d(TAG, "purgeExpired: gỡ $purged ad quá ${maxAgeMs}ms (pool còn $poolCount)")
        }
        return purged
    }

    /**
     * The single pending tick is replaced by one timed for the oldest ad: oldest 10000, maxAgeMs
     * 60000 and now 40000 give a 30000 ms wait, and a negative wait is raised to 50 ms.
     */
    private fun schedulePurge() {
        mainHandler.removeCallbacks(purgeTick)
        if (maxAgeMs <= 0L || poolCount == 0) return
        val oldestAt = loadedAt.values.minOrNull() ?: return
        val wait = (oldestAt + maxAgeMs - SystemClock.elapsedRealtime()).coerceAtLeast(50L)
        mainHandler.postDelayed(purgeTick, wait)
    }

    private fun refill() {
        if (lastEntry.isEmpty()) return
        val activity = currentActivity() ?: return
        // A copy is passed because loadManual and loadTriple may change lastEntry while this walk
        // is running.
        loadEntry(activity, lastEntry.toList(), 0, loadGeneration, null)
    }

    /**
     * The delay is the remaining rest if ReloadFailLimit reports one, otherwise 2^min(6, attempt)
     * seconds: attempt 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 or later waits 64 s.
     */
    internal fun scheduleIdRetry(activity: Activity, tier: String, id: String, gen: Int) {
        if (!scheduledRetry.add(id)) {
            // id này đã có chuỗi retry đang chờ -> refill + startRetry cùng lúc
            // không thể dựng tới 2 chuỗi retry cho cùng 1 id.
            if (WLog.enabled) Log.d(TAG, "Bỏ qua hẹn retry [$tier] $id (đã có chain đang chờ)")
            return
        }

        val attempt = (retryAttempts[id] ?: 0) + 1
        retryAttempts[id] = attempt

        val restLeft = ReloadFailLimit.restLeftMs(id)
        val delay = if (restLeft > 0L) restLeft
                    else (2.0.pow(min(6, attempt)) * 1000).toLong()

        if (WLog.enabled) {
            if (restLeft > 0L)
                Log.d(TAG, "Hẹn thử lại [$tier] $id sau ${restLeft / 1000}s (đang nghỉ do lỗi liên tục)")
            else
                Log.d(TAG, "Hẹn retry [$tier] $id sau ${delay / 1000}s (lần $attempt)")
        }

        val r = object : Runnable {
            override fun run() {
                // Tracking is cleared before the checks so that a failed retry can schedule the
                // next link of its own chain.
                pendingRetries.remove(this)
                scheduledRetry.remove(id)
                if (gen != loadGeneration) return
                if (isActive(id) && !isIdCached(id) && id !in inFlight) {
                    loadOne(activity, id, tier, gen) { ok ->
                        if (gen != loadGeneration) return@loadOne
                        if (!ok) scheduleIdRetry(activity, tier, id, gen)
                    }
                }
            }
        }
        pendingRetries.add(r)
        mainHandler.postDelayed(r, delay)
    }

    /**
     * Requests already sent are not cancelled; their callbacks see the new generation and drop
     * out, and ads that arrive late are destroyed.
     */
    private fun invalidateLoading() {
        loadGeneration++
        for (r in pendingRetries) mainHandler.removeCallbacks(r)
        pendingRetries.clear()
        inFlight.clear()
        loadingCount = 0
        scheduledRetry.clear()
    }

    /**
     * Manual ads go by highest ecpm, counting ids absent from manualIds as 0, and other tiers by
     * oldest insertion; the ad returned is removed from the pool and loadedAt, so purging no
     * longer destroys it.
     */
    internal fun takeHighest(): NativeAd? {
        purgeExpired()
        var ad: NativeAd? = null
        for (t in TIER_SHOW) {
            val pool = loadedByTier[t] ?: continue
            val key = if (t == "manual") {
                // manual : chọn id có ecpm cao nhất (khoá = id)
                pool.keys.maxByOrNull { manualIds[it] ?: 0f }
            } else {
                // tier tự động : lấy id đứng đầu pool
                pool.keys.firstOrNull()
            }
            if (key == null) continue
            ad = pool.remove(key)
            loadedAt.remove(key)
            poolCount = loadedByTier.values.sumOf { it.size }
            if (WLog.enabled) Log.d(TAG, "takeHighest: lấy ad tầng [$t] (pool còn $poolCount)")
            break
        }
        schedulePurge()
        refill()
        return ad
    }

    fun isAdReady(): Boolean = poolCount > 0

    fun getCount(): Int = poolCount

    fun isLoading(): Boolean = loadingCount > 0

    fun clear() = releaseAll("cleared")
    fun destroy() = releaseAll("destroyed")

    /**
     * Both branches run doRelease on the main thread; the second covers the case where no activity
     * is available.
     */
    private fun releaseAll(reason: String) {
        val activity = currentActivity()
        if (activity != null) activity.runOnUiThread { doRelease(reason) }
        else mainHandler.post { doRelease("$reason (no activity)") }
    }

    private fun doRelease(reason: String) {
        // Invalidating first means loads that finish after the release destroy their ads instead
        // of putting them back in the emptied pools; manualIds and activeIds are kept.
        invalidateLoading()
        mainHandler.removeCallbacks(purgeTick)
        NativeBNDisplay.releaseAll()
        loadedByTier.values.forEach { pool -> pool.values.forEach { it.destroy() }; pool.clear() }
        poolCount = 0
        loadedAt.clear()
        lastEntry.clear()
        failedIds.clear()
        retryAttempts.clear()
        if (WLog.enabled) Log.d(TAG, "NativeBNManager $reason")
    }

    /**
     * Any exception from UnityPlayer is logged and turned into null, which callers treat as "no
     * activity".
     */
    private fun currentActivity(): Activity? {
        return try { UnityPlayer.currentActivity }
        catch (e: Exception) { if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}"); null }
    }

    /**
     * Send failures are logged and swallowed, so a missing GameObject never breaks the load flow.
     */
    internal fun sendToUnity(method: String, param: String = "") {
        try {
            UnityPlayer.UnitySendMessage(unityGameObjectName, method, param)
            if (WLog.enabled) Log.d(TAG, "Sent to Unity [$unityGameObjectName.$method]: $param")
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }
}
