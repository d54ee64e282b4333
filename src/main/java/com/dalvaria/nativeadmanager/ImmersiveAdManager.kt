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

/**
 * Single shared instance. State changes run on the main thread through runOnUiThread or
 * mainHandler, and only AdLoader building runs on buildHandler. The collections below have no
 * locking, so they must only be touched from the main thread.
 */
object ImmersiveAdManager {

    private const val TAG = "ImmersiveAdManager"

    private const val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

    private const val TIER_MANUAL = "manual"
    private val TIER_LOAD = listOf("all", "me", "hi")
    private val TIER_SHOW = listOf(TIER_MANUAL, "hi", "me", "all")

    /**
     * Outer map is keyed by tier and inner map by ad unit id. Inner maps keep insertion order, so
     * the first key is the oldest ad, which gives FIFO for non-manual tiers.
     */
    private val loadedByTier: LinkedHashMap<String, LinkedHashMap<String, NativeAd>> = linkedMapOf(
        TIER_MANUAL to LinkedHashMap(),
        "hi" to LinkedHashMap(),
        "me" to LinkedHashMap(),
        "all" to LinkedHashMap()
    )

    private const val CB_ON_REQUEST = "OnImmersiveRequest"     // PHẢI sinh ra từ callback onAdLoaded/onAdFailedToLoad
    private const val CB_ON_ID_IMPRESSION = "OnImmersiveIdImpression"
    private const val CB_ON_AD_LOADED = "OnImmersiveLoaded"
    private const val CB_ON_AD_FAILED = "OnImmersiveFailed"
    private const val CB_ON_AD_CLICKED = "OnImmersiveClicked"
    private const val CB_ON_AD_IMPRESSION = "OnImmersiveImpression"
    private const val CB_ON_AD_PAID = "OnImmersivePaid"
    private const val CB_ON_TIER_DONE = "OnImmersiveTierDone"

    /* ---------------------------------------------------------------------------------------------
     * TÊN GAME OBJECT NHẬN CALLBACK, UNITY TRUYỀN VÀO QUA loadTriple() / loadManual()
    -----------------------------------------------------------------------------------------------*/
    internal var unityGameObjectName: String = "ImmersiveAdManager"

    /* ---------------------------------------------------------------------------------------------
     * CÁC BIẾN TRẠNG THÁI & THAM SỐ HIỆN TẠI THEO TỪNG LẦN NẠP
    -----------------------------------------------------------------------------------------------*/
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Bumped only by invalidateLoading. Every load, retry and callback captures it as gen and does
     * nothing when it no longer matches, so work started before clear() or destroy() cannot store
     * ads or schedule more retries.
     */
    private var loadGeneration = 0

    // build (VideoOptions/NativeAdOptions/AdLoader) chạy nền để khởi tạo nhiều pool không khoá UI.
    private val buildHandler: Handler = Handler(HandlerThread("ImmersiveAdLoaderBuild").apply { start() }.looper)

    @Volatile
    private var loadingCount = 0

    private val pendingRetries = mutableListOf<Runnable>()

    /**
     * Pairs of (tier, id) that refill() reloads after each take. Ids are kept unique, and manual
     * pairs sit at the front.
     */
    private val lastEntry = mutableListOf<Pair<String, String>>()

    private var activeIds: Set<String> = emptySet()

    // id thủ công -> priority của nó; takeHighest chọn ad manual có priority cao nhất.
    private var manualIds: Map<String, Float> = emptyMap()

    private val inFlight = mutableSetOf<String>()

    // Số ad đang sẵn sàng trong cache.
    @Volatile
    private var poolCount = 0

    // Thời điểm nạp xong từng id (elapsedRealtime)
    private val loadedAt = mutableMapOf<String, Long>()

    // Time limit
    @Volatile
    private var maxAgeMs = 0L

    private val purgeTick = object : Runnable {
        override fun run() {
            purgeExpired()
            schedulePurge()
        }
    }

    private fun schedulePurge() {
        mainHandler.removeCallbacks(purgeTick)
        // The timer runs only when expiry is on and the pool is not empty. It fires when the
        // oldest ad expires, then re-arms itself through purgeTick.
        if (maxAgeMs <= 0L || poolCount == 0) return // by pass Expire
        val oldest = loadedAt.values.minOrNull() ?: return
        // Example: oldest loaded at 10_000, maxAgeMs 60_000, now 65_000 gives 5_000 ms. An already
        // overdue ad gives a negative value, which is floored to 50 ms so the timer does not spin.
        val dueIn = (oldest + maxAgeMs - SystemClock.elapsedRealtime()).coerceAtLeast(50L)
        mainHandler.postDelayed(purgeTick, dueIn)
    }

    // Unity gọi sau khi SDK sẵn sàng (markSdkReady). Nạp lần lượt all -> me -> hi, xong cả bộ thì báo OnImmersiveTierDone.
    fun loadTriple(idHi: String, idMe: String, idAll: String, maxAgeMillis: Int, gameObjectName: String) {
        unityGameObjectName = gameObjectName
        maxAgeMs = maxAgeMillis.toLong() // enable expired time

        // Sent back unchanged in OnImmersiveTierDone on every exit path, including failures, so
        // Unity can match the completion to this call.
        val doneToken = "$idHi|$idMe|$idAll"
        val activity = currentActivity()
        if (activity == null) {
            if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> báo fail")
            sendToUnity(CB_ON_AD_FAILED, "false|Không lấy được activity")
            reportTierDone(doneToken)
            return
        }
        if (!AdmobSdkState.isReady()) {
            if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng. Unity phải gọi markSdkReady() sau khi init AdMob.")
            sendToUnity(CB_ON_AD_FAILED, "false|SDK chưa init")
            reportTierDone(doneToken)
            return
        }

        val entry = buildEntry(idHi, idMe, idAll)

        activity.runOnUiThread {
            // Ids pinned by loadManual are loaded only as manual, never again under hi/me/all.
            val list = entry.filter { it.second !in manualIds }
            if (list.isEmpty()) {
                if (WLog.enabled) Log.w(TAG, "Bộ rỗng (không có id hợp lệ) -> báo tier done")
                reportTierDone(doneToken)
                return@runOnUiThread // khong loadEntry
            }
            if (WLog.enabled) Log.d(TAG, "Load bộ ${list.map { it.first }} = ${list.map { it.second }}")
            for (p in list) if (lastEntry.none { it.second == p.second }) lastEntry.add(p)
            purgeExpired()
            schedulePurge()
            loadEntry(activity, list, 0, loadGeneration, doneToken)
        }
    }

    private fun buildEntry(idHi: String, idMe: String, idAll: String): List<Pair<String, String>> {
        val raw = mapOf("hi" to idHi, "me" to idMe, "all" to idAll)
        // Load order is all, me, hi. Blank ids are dropped. Example: hi="", me="x", all="test"
        // gives [(all, test unit), (me, x)].
        return TIER_LOAD.map { it to normId(raw[it].orEmpty()) }.filter { it.second.isNotEmpty() }
    }

    private fun normId(id: String): String {
        val t = id.trim()
        return if (t == "test") TEST_AD_UNIT_ID else t
    }

    /**
     * An empty activeIds allows every id. Manual ids always count as active.
     */
    private fun isActive(id: String): Boolean = id in manualIds || activeIds.isEmpty() || id in activeIds

    /** Lưu danh sách ID đang dùng (mọi tier); ID ngoài danh sách bị bỏ qua khi nạp, danh sách rỗng = cho phép tất cả. Gỡ ID ngoài vòng khỏi lastEntry và failedIds, không tự nạp lại ở đây. */
    fun setActiveIds(ids: String) {
        val set = ids.split(',').map { normId(it) }.filter { it.isNotEmpty() }.toSet()
        mainHandler.post {
            activeIds = set

            lastEntry.removeAll { !isActive(it.second) }
            failedIds.removeAll { !isActive(it.second) }

            if (WLog.enabled) Log.d(TAG, "setActiveIds: ${set.size} id đang dùng, còn nạp lại ${lastEntry.map { it.second }}")
        }
    }

    /** Nạp các ID thủ công dạng "id:priority,...". Luôn được coi là active, đặt lên đầu lastEntry để refill, lỗi thì tự hẹn retry. */
    fun loadManual(spec: String, maxAgeMillis: Int, gameObjectName: String) {
        unityGameObjectName = gameObjectName
        maxAgeMs = maxAgeMillis.toLong()

        val parsed = spec.split(',').mapNotNull { tok ->
            val id = normId(tok.substringBeforeLast(':'))
            val pr = tok.substringAfterLast(':', "").trim().toFloatOrNull()
            if (id.isEmpty() || pr == null) null else id to pr
        }
        // xếp priority CAO nhất lên đầu -> Swap lấy ad lời nhất trước.
        val map = parsed.sortedByDescending { it.second }.toMap()

        val activity = currentActivity()
        // Unlike loadTriple, these early exits send nothing to Unity.
        if (activity == null) { if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> bỏ lượt nạp id manual"); return }
        if (!AdmobSdkState.isReady()) { if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng -> bỏ lượt nạp id manual"); return }

        activity.runOnUiThread {
            manualIds = map
            val list = map.keys.map { TIER_MANUAL to it }
            // bỏ entry manual cũ + entry id vừa ghim khỏi refill (giữ hi/me/all cho id khác).
            lastEntry.removeAll { it.first == TIER_MANUAL || it.second in map }
            // Manual ids go first so refill() tries them before the tier ids.
            lastEntry.addAll(0, list)
            if (WLog.enabled) Log.d(TAG, "loadManual: $map")
            loadEntry(activity, list, 0, loadGeneration, null)
        }
    }

    /**
     * Sequential chain: the next id starts only after the current one calls back, so one chain has
     * at most one request in flight.
     */
    private fun loadEntry(activity: Activity, entry: List<Pair<String, String>>, i: Int, gen: Int, doneToken: String?) {
        if (gen != loadGeneration) return
        // hết bộ -> báo Unity biết tier đã xong (chỉ tier chính). Manual/refill không có doneToken.
        if (i >= entry.size) {
            if (doneToken != null) reportTierDone(doneToken)
            return
        }
        val (tier, id) = entry[i]
        // bỏ qua: id ngoài vòng / đã có ad trong cache (chưa show) / đang load / đang chờ retry.
        if (!isActive(id) || isIdCached(id) || id in inFlight || id in scheduledRetry) {
            if (WLog.enabled) Log.d(TAG, "Bỏ qua [$tier] $id (id đã nghỉ / đã có ad cache / đang load / đang chờ retry)")
            loadEntry(activity, entry, i + 1, gen, doneToken)
            return
        }
        // ID đang nghỉ do lỗi load liên tiếp -> không load; manual thì hẹn retry, tier khác ghi vào failedIds để startRetry nạp lại.
        if (ReloadFailLimit.isResting(id)) {
            if (WLog.enabled) Log.d(TAG, "Bỏ qua [$tier] $id (đang nghỉ do lỗi liên tục)")
            // A resting manual id gets a timed retry. Other tiers are only recorded and wait for
            // startRetry().
            if (tier == TIER_MANUAL) scheduleIdRetry(activity, tier, id, gen) else rememberFailed(tier, id)
            loadEntry(activity, entry, i + 1, gen, doneToken)
            return
        }
        loadOne(activity, id, tier, gen) { ok ->
            if (gen != loadGeneration) return@loadOne
            if (!ok) {
                if (tier == TIER_MANUAL) scheduleIdRetry(activity, tier, id, gen) else rememberFailed(tier, id)
            }
            loadEntry(activity, entry, i + 1, gen, doneToken)
        }
    }

    private fun reportTierDone(token: String) {
        sendToUnity(CB_ON_TIER_DONE, token)
    }

    // dump lỗi fail
    private val failedIds = mutableListOf<Pair<String, String>>() // (tier, adUnitId)
    private val retryAttempts = mutableMapOf<String, Int>()

    // id đã có 1 chuỗi retry đang chờ -> bỏ qua (tránh nhân lên).
    private val scheduledRetry = mutableSetOf<String>()

    fun startRetry() {
        val activity = currentActivity() ?: return
        activity.runOnUiThread {
            // Failure is reported only when nothing is pooled and nothing is still loading.
            if (poolCount == 0 && inFlight.isEmpty()) {
                if (WLog.enabled) Log.w(TAG, "Hết list, pool vẫn rỗng -> OnImmersiveFailed")
                sendToUnity(CB_ON_AD_FAILED, "false|Không load được ad nào")
            }
            val gen = loadGeneration
            // Retries are ordered all, me, hi. Manual and unknown tiers come last.
            val retryList = failedIds.sortedBy { tierOrder(it.first) }
            failedIds.clear()
            if (retryList.isNotEmpty() && WLog.enabled) {
                Log.d(TAG, "${retryList.size} id fail sẽ retry nền")
            }
            for ((tier, id) in retryList) scheduleIdRetry(activity, tier, id, gen)
        }
    }

    private fun isIdCached(id: String): Boolean = loadedByTier.values.any { id in it }

    private fun rememberFailed(tier: String, id: String) {
        if (isActive(id) && failedIds.none { it.second == id }) failedIds.add(tier to id)
    }

    private fun tierOrder(tier: String) = TIER_LOAD.indexOf(tier).let { if (it < 0) TIER_LOAD.size else it }

    private fun loadOne(activity: Activity, adUnitId: String, tier: String, gen: Int, done: (Boolean) -> Unit) {
        // loadingCount mirrors inFlight.size in a volatile field so isLoading() can be read from
        // any thread.
        inFlight.add(adUnitId)
        loadingCount = inFlight.size
        val startedAt = SystemClock.elapsedRealtime()

        // The loader is built off the main thread. If that throws, it is rebuilt on the main
        // thread, and only a second failure counts as a failed load.
        buildHandler.post {
            val built = try {
                buildLoader(activity, adUnitId, tier, gen, startedAt, done)
            } catch (e: Exception) {
                if (WLog.enabled) Log.e(TAG, "Dựng AdLoader nền lỗi [$tier] $adUnitId: ${e.message}", e)
                null
            }
            mainHandler.post {
                // A cancelled load leaves inFlight alone: clear emptied it, and a new load of the
                // same id may have marked it again.
                if (gen != loadGeneration) return@post
                val loader = try { built ?: buildLoader(activity, adUnitId, tier, gen, startedAt, done) } catch (e: Exception) {
                    if (WLog.enabled) Log.e(TAG, "Dựng AdLoader main lỗi [$tier] $adUnitId: ${e.message}", e)
                    inFlight.remove(adUnitId); loadingCount = inFlight.size
                    done(false)
                    return@post
                }
                loader.loadAd(AdRequest.Builder().build())
            }
        }
    }

    private fun buildLoader(activity: Activity, adUnitId: String, tier: String, gen: Int, startedAt: Long, done: (Boolean) -> Unit): AdLoader {
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        return AdLoader.Builder(activity, adUnitId)
            .forNativeAd { nativeAd ->
                if (gen != loadGeneration) {
                    nativeAd.destroy()
                    return@forNativeAd
                }
                inFlight.remove(adUnitId)
                loadingCount = inFlight.size
                sendToUnity(CB_ON_REQUEST, RequestReport.loaded(adUnitId, nativeAd, startedAt))

                nativeAd.setOnPaidEventListener { adValue ->
                    val source = PaidReport.source(adUnitId, nativeAd)
                    sendToUnity(CB_ON_AD_PAID, "${adValue.valueMicros}|${adValue.currencyCode}|${adValue.precisionType}|$source")
                }

                storeAd(tier, adUnitId, nativeAd)
                done(true)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (gen != loadGeneration) return
                    inFlight.remove(adUnitId)
                    loadingCount = inFlight.size
                    sendToUnity(CB_ON_REQUEST, RequestReport.failed(adUnitId, error, startedAt))

                    if (WLog.enabled) Log.e(TAG, "Load lỗi [$tier] $adUnitId [${error.code}]: ${error.message}")
                    ReloadFailLimit.onFail(TAG, adUnitId, error.code)
                    done(false)
                }

                override fun onAdClicked() {
                    sendToUnity(CB_ON_AD_CLICKED, "Ad clicked")
                }

                override fun onAdImpression() {
                    // Per-id impressions are reported only when an active-id list is set and the
                    // ad is not a manual id.
                    if (activeIds.isNotEmpty() && !manualIds.containsKey(adUnitId)) {
                        sendToUnity(CB_ON_ID_IMPRESSION, adUnitId)
                    }
                    sendToUnity(CB_ON_AD_IMPRESSION, "Ad impression")
                }
            })
            .withNativeAdOptions(adOptions)
            .build()
    }

    private fun storeAd(tier: String, adUnitId: String, nativeAd: NativeAd) {
        // put returns any earlier ad for the same id in the same tier, and that ad is destroyed
        // here so it is not leaked.
        loadedByTier.getOrPut(tier) { LinkedHashMap() }.put(adUnitId, nativeAd)?.destroy()
        loadedAt[adUnitId] = SystemClock.elapsedRealtime()
        poolCount = loadedByTier.values.sumOf { it.size }
        retryAttempts.remove(adUnitId)
        ReloadFailLimit.onSuccess(adUnitId)
        if (WLog.enabled) Log.d(TAG, "Loaded [$tier] $adUnitId (pool $poolCount)")
        schedulePurge()
        sendToUnity(CB_ON_AD_LOADED, "true")
    }


    private fun purgeExpired(): Int {
        if (maxAgeMs <= 0L) return 0 // khong expired
        val now = SystemClock.elapsedRealtime()
        var removed = 0
        for (map in loadedByTier.values) {
            val it = map.entries.iterator()
            while (it.hasNext()) {
                val (id, ad) = it.next()
                // An ad with no load time is measured from 0, that is, as if loaded at boot.
                if (now - (loadedAt[id] ?: 0L) >= maxAgeMs) {
                    ad.destroy(); loadedAt.remove(id); it.remove(); removed++
                }
            }
        }
        if (removed > 0) {
            poolCount = loadedByTier.values.sumOf { it.size }
            if (WLog.enabled) Log.d(TAG, "purgeExpired: gỡ $removed ad quá ${maxAgeMs}ms (pool còn $poolCount)")
        }
        return removed
    }

    private fun refill() {
        if (lastEntry.isEmpty()) return
        val activity = currentActivity() ?: return
        loadEntry(activity, lastEntry.toList(), 0, loadGeneration, null)
    }

    private fun scheduleIdRetry(activity: Activity, tier: String, id: String, gen: Int) {
        // add() returns false when a retry chain for this id is already waiting, which prevents
        // parallel chains.
        if (!scheduledRetry.add(id)) {
            if (WLog.enabled) Log.d(TAG, "Bỏ qua hẹn retry [$tier] $id (đã có chain đang chờ)")
            return
        }
        val attempt = (retryAttempts[id] ?: 0) + 1
        retryAttempts[id] = attempt
        // Thời gian nghỉ còn lại (0 nếu không nghỉ). ID đang nghỉ do lỗi liên tiếp -> hẹn thử lại đúng lúc hết nghỉ. Không nghỉ -> backoff theo lần thử (cap 64s, không bỏ).
        val restMs = ReloadFailLimit.restLeftMs(id)
        // Backoff doubles from 2 s, capping at 64 s from the sixth attempt onward: 1→2 s, 2→4 s, 6
        // or more→64 s. Remaining rest time takes precedence.
        val delayMs = if (restMs > 0) restMs else ((1L shl attempt.coerceAtMost(6)) * 1000L)
        if (WLog.enabled) Log.d(TAG, if (restMs > 0) "Hẹn thử lại [$tier] $id sau ${restMs / 1000}s (đang nghỉ do lỗi liên tục)" else "Hẹn retry [$tier] $id sau ${delayMs / 1000}s (lần $attempt)")

        // lateinit lets the runnable remove itself from pendingRetries once it runs.
        lateinit var task: Runnable
        task = object : Runnable {
            override fun run() {
                pendingRetries.remove(task)
                scheduledRetry.remove(id)
                if (gen != loadGeneration) return
                // Conditions are checked again at fire time because the id may have been
                // deactivated, loaded or started elsewhere during the delay.
                if (!isActive(id) || isIdCached(id) || id in inFlight) return
                loadOne(activity, id, tier, gen) { ok ->
                    if (gen != loadGeneration) return@loadOne
                    if (!ok) scheduleIdRetry(activity, tier, id, gen) // thất bại tiếp -> hẹn retry lần nữa (backoff). Dừng khi invalidateLoading đổi gen.
                }
            }
        }
        pendingRetries.add(task)
        mainHandler.postDelayed(task, delayMs)
    }

    private fun invalidateLoading() {
        loadGeneration++
        for (r in pendingRetries) mainHandler.removeCallbacks(r)
        pendingRetries.clear()
        // Old requests may still call back later. Their gen no longer matches, so they leave
        // inFlight alone.
        inFlight.clear()
        loadingCount = 0
        scheduledRetry.clear()
    }

    // Lấy ad theo thứ tự ưu tiên (manual -> hi -> me -> all). Trong tier manual thì trả ad có priority CAO nhất (id thủ công lời nhất) KHÔNG theo thứ tự load; tier khác lấy ad đầu (FIFO). Gỡ khỏi pool + trigger refill. null nếu cache trống.
    internal fun takeHighest(): NativeAd? {
        purgeExpired() // bỏ ad quá hạn trước khi lấy — không show ad quá maxAgeMs
        var result: NativeAd? = null
        for (tier in TIER_SHOW) {
            val cache = loadedByTier[tier] ?: continue
            val key = if (tier == TIER_MANUAL) {
                // Unknown priorities count as 0. Ties go to the first key found.
                cache.keys.maxByOrNull { manualIds[it] ?: 0f } // id thủ công lời nhất (priority cao)
            } else {
                cache.keys.firstOrNull() // FIFO
            } ?: continue
            // The removed ad is not destroyed here. The caller owns it from this point.
            result = cache.remove(key)
            loadedAt.remove(key)
            poolCount = loadedByTier.values.sumOf { it.size }
            if (WLog.enabled) Log.d(TAG, "takeHighest: lấy ad tầng [$tier] (pool còn $poolCount)")
            break
        }
        schedulePurge()
        // A refill is triggered after every take, even when nothing was taken.
        refill()
        return result
    }

    fun isAdReady(): Boolean = poolCount > 0

    fun getCount(): Int = poolCount

    fun isLoading(): Boolean = loadingCount > 0

    fun clear() {
        releaseAll("cleared")
    }

    fun destroy() {
        releaseAll("destroyed")
    }

    private fun releaseAll(reason: String) {
        val activity = currentActivity()
        if (activity != null) {
            activity.runOnUiThread { doRelease(reason) }
        } else {
            // Falls back to the main looper so the release still runs without an activity.
            mainHandler.post { doRelease("$reason (no activity)") }
        }
    }

    private fun doRelease(reason: String) {
        // Invalidation must come first so loads still in flight destroy their ads instead of
        // storing them into the cleared pool.
        invalidateLoading()
        mainHandler.removeCallbacks(purgeTick)
        ImmersiveAdDisplay.releaseAll()
        for (map in loadedByTier.values) {
            for (ad in map.values) ad.destroy()
            map.clear()
        }
        poolCount = 0
        loadedAt.clear()
        lastEntry.clear()
        failedIds.clear()
        retryAttempts.clear()
        if (WLog.enabled) Log.d(TAG, "ImmersiveAdManager $reason")
    }

    private fun currentActivity(): Activity? {
        return try {
            UnityPlayer.currentActivity
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}")
            null
        }
    }

    internal fun sendToUnity(method: String, param: String = "") {
        try {
            UnityPlayer.UnitySendMessage(unityGameObjectName, method, param)
            if (WLog.enabled) Log.d(TAG, "Sent to Unity [$unityGameObjectName.$method]: $param")
        } catch (e: Exception) {
            if (WLog.enabled) Log.e(TAG, "UnitySendMessage failed: ${e.message}")
        }
    }
}
