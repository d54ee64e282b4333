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
import kotlin.math.pow

/**
 * Quản lý Native Ad cho Unity.
 *
 * Luồng tổng quan:
 *   Bước 1 — Unity gọi loadTriple() (hi/me/all) hoặc loadManual() (id:level).
 *   Bước 2 — Kiểm tra SDK, dựng các id hợp lệ, load LẦN LƯỢT từng id.
 *   Bước 3a — Load thành công → lưu vào pool Native theo tầng (manual/hi/me/all).
 *   Bước 3b — Load lỗi → ghi lại id lỗi, quét tiếp id kế tiếp.
 *   Bước 4 — startRetry(): mỗi id lỗi hẹn thử lại ĐỘC LẬP theo lũy thừa 2
 *             (2s, 4s, 8s... tối đa 64s); id đang nghỉ do lỗi liên tục → chờ hết giờ nghỉ.
 *   Bước 6 — Hết list mà pool vẫn rỗng → báo Unity OnNativeFailed.
 *   Bước 7 — Unity muốn hiện → takeHighest() lấy theo tầng ưu tiên (manual → hi → me → all).
 *   Bước 8 — Ad rời pool → nạp bù ngay theo queue list (refill).
 *
 * Hiển thị ad nằm ở [NativeAdDisplay].
 *
 * Me/Hi/All:
 *   - Ad của id thường (không phải manual) hiển thị khi đã có activeIds → OnNativeIdImpression(id).
 *   - activeIds = "id1,id2,..." (trim): CHỈ các id trong list (và id manual) mới được load.
 *     Không set (rỗng) → cho phép mọi id. Gọi lại setActiveIds để đổi list.
 *
 * Cache:
 *   - Ad nằm trong pool quá maxAgeMs (Unity truyền; <= 0 = không hạn) mà chưa hiện → bị HỦY.
 *     Hẹn dọn lần tới theo ad cũ nhất trong pool.
 */
object NativeAdManager {
  private const val TAG = "NativeAdManager"
  private const val TIER_MANUAL = "manual"
  // Thứ tự LOAD + RETRY: all → me → hi.
  private val TIER_LOAD = listOf("all", "me", "hi")
  // Thứ tự HIỆN: manual trước, rồi hi → me → all.
  private val TIER_SHOW = listOf(TIER_MANUAL, "hi", "me", "all")

  /**
   * Fixed tier keys. The inner LinkedHashMaps keep insertion order, which takeHighest relies on
   * for non-manual tiers.
   */
  private val loadedByTier = linkedMapOf(
    TIER_MANUAL to LinkedHashMap<String, NativeAd>(),
    "hi" to LinkedHashMap(), "me" to LinkedHashMap(), "all" to LinkedHashMap()
  )
  // pool = tổng mọi tầng. Các cờ @Volatile để main + worker đọc nhất quán.
  @Volatile private var poolCount = 0
  @Volatile private var loadingCount = 0  // số id đang load (dùng cho isLoading)
  @Volatile private var maxAgeMs = 0L

  // Tên GameObject bên Unity nhận callback.
  internal var unityGameObjectName = "NativeAdManager"

  private val mainHandler = Handler(Looper.getMainLooper())
  // buildHandler: dựng AdLoader trên worker thread riêng → không đè main thread.
  // "NativeAdLoaderBuild" là tên thread hiện trong debug.
  private val buildHandler: Handler = Handler(
    HandlerThread("NativeAdLoaderBuild").apply { start() }.looper
  )
  private val pendingRetries = mutableListOf<Runnable>()

  // Danh sách (tầng, id) FAIL chờ startRetry() thử lại; dọn khi startRetry/clear/destroy.
  private val failedIds = mutableListOf<Pair<String, String>>()
  // Số lần đã hẹn retry của từng id (tính delay); reset khi id load thành công.
  private val retryAttempts = mutableMapOf<String, Int>()
  private val inFlight = mutableSetOf<String>() // id đang load (gỡ ngay khi xong/lỗi/đổi thế hệ)
  private var loadGeneration = 0                // thế hệ load; tăng khi clear/destroy → callback cũ tự bỏ
  // Id đang có hẹn retry (chống hẹn trùng).
  private val scheduledRetry = mutableSetOf<String>()
  // Queue list (tầng, id) đã từng load, dùng để nạp bù.
  private val lastEntry = mutableListOf<Pair<String, String>>()

  private const val TEST_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

  // Me/Hi/All: activeIds rỗng = cho phép mọi id.
  private var activeIds: Set<String> = emptySet()
  // Id manual + level từ lần loadManual() gần nhất: level cao hơn được hiện trước.
  private var manualIds: Map<String, Float> = emptyMap()

  private val loadedAt = mutableMapOf<String, Long>()  // id -> lúc vào pool
  /**
   * Each tick schedules the next one from whatever ad is then oldest.
   */
  private val purgeTick = Runnable { purgeExpired(); schedulePurge() }  // dọn expired định kỳ

  // =====================================================================
  // BƯỚC 1 — UNITY GỌI loadTriple(): kiểm tra SDK, dựng các id có sẵn, load LẦN LƯỢT.
  // =====================================================================

  /** Entry API: Unity truyền id theo tầng + max_age (ms) + tên GameObject. BƯỚC 1 — Unity gọi. */
  fun loadTriple(idHi: String, idMe: String, idAll: String, maxAgeMillis: Int, gameObjectName: String) {
    unityGameObjectName = gameObjectName
    maxAgeMs = maxAgeMillis.toLong()
    // Token của bộ: báo OnNativeTierDone khi xong bộ này. Tạo TRƯỚC các return sớm bên dưới
    // để mọi nhánh đều báo được.
    val token = "$idHi|$idMe|$idAll"

    // 1) Lấy context UI thread (Activity Unity)
    val activity = currentActivity() ?: run {
      if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> báo fail")
      sendToUnity("OnNativeFailed", "false|Không lấy được activity")
      reportTierDone(token); return
    }

    // 2) SDK chưa ready → log + báo fail (Unity phải markSdkReady() rồi load lại).
    if (!AdmobSdkState.isReady()) {
      if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng. Unity phải gọi markSdkReady() sau khi init AdMob.")
      sendToUnity("OnNativeFailed", "false|SDK chưa init"); reportTierDone(token); return
    }

    // 3) Dựng các (tầng, id) hợp lệ (id rỗng bị loại).
    val built = buildEntry(idHi, idMe, idAll)

    // 4) Giao cho UI thread (main) load lần lượt các id.
    activity.runOnUiThread {
      // Bỏ các id đang là id manual.
      val entry = built.filter { !manualIds.containsKey(it.second) }
      if (entry.isEmpty()) {
        if (WLog.enabled) Log.w(TAG, "Bộ rỗng (không có id hợp lệ) -> báo tier done")
        reportTierDone(token); return@runOnUiThread
      }
      if (WLog.enabled) Log.d(TAG, "Load bộ ${entry.map { it.first }} = ${entry.map { it.second }}")

      // Ghi vào queue list (bỏ qua id đã có) để nạp bù sau này.
      for (e in entry) { if (lastEntry.none { it.second == e.second }) lastEntry.add(e) }
      purgeExpired(); schedulePurge() // dọn ngay ad đã quá HẠN; hẹn dọn lần tới
      // Load lần lượt từng id — fail id này KHÔNG chặn id khác.
      loadEntry(activity, entry, 0, loadGeneration, token)
    }
  }

  private fun currentActivity(): Activity? = try {
    UnityPlayer.currentActivity
  } catch (e: Exception) {
    if (WLog.enabled) Log.e(TAG, "Cannot get Unity currentActivity: ${e.message}"); null
  }

  /** Dựng danh sách (tầng, id) theo thứ tự TIER_LOAD (all, me, hi).
   * Id rỗng bị loại. Xài: loadTriple. */
  private fun buildEntry(idHi: String, idMe: String, idAll: String): List<Pair<String, String>> {
    val byTier = mapOf("hi" to idHi, "me" to idMe, "all" to idAll)
    // The result follows TIER_LOAD order: all, me, hi.
    return TIER_LOAD.map { tier -> tier to normId(byTier[tier].orEmpty()) }
      .filter { it.second.isNotEmpty() }
  }

  /** Chuẩn hóa id: trim; "test" → id ad test. */
  private fun normId(id: String): String {
    val v = id.trim()
    return if (v == "test") TEST_AD_UNIT_ID else v
  }

  /** Id có được load không: id manual, hoặc chưa set activeIds (rỗng), hoặc nằm trong activeIds. */
  private fun isActive(id: String): Boolean = manualIds.containsKey(id) || activeIds.isEmpty() || id in activeIds

  /** Me/Hi/All: Unity truyền list id hoạt động "id1,id2,...". Gỡ khỏi queue list và
   *  failedIds các id không còn hoạt động. */
  fun setActiveIds(ids: String) {
    // Empty parts are dropped. For example, "a, b,,a" gives {a, b}, and "" gives an empty set,
    // which allows every id.
    val parsed: Set<String> = ids.split(',').map { normId(it) }.filter { it.isNotEmpty() }.toSet()
    // Applied on the main looper, where the queue, failure and retry lists are changed.
    mainHandler.post {
      activeIds = parsed
      // Dọn queue list + list fail theo list mới
      lastEntry.removeAll { !isActive(it.second) } // bỏ khỏi queue nạp lại
      failedIds.removeAll { !isActive(it.second) } // bỏ khỏi list chờ retry
      if (WLog.enabled) Log.d(TAG, "setActiveIds: ${parsed.size} id đang dùng, còn nạp lại ${lastEntry.map { it.second }}")
    }
  }

  /** Item ad: Unity truyền "id:level,id2:level2,...". Id rỗng / level không hợp lệ bị bỏ.
   *  Sắp level cao → thấp và load theo thứ tự đó. KHÔNG đụng activeIds. */
  fun loadManual(spec: String, maxAgeMillis: Int, gameObjectName: String) {
    unityGameObjectName = gameObjectName
    maxAgeMs = maxAgeMillis.toLong()
    val raw: List<Pair<String, Float>> = spec.split(',').mapNotNull { p ->
      val key = normId(p.substringBeforeLast(':'))
      val lvl = p.substringAfterLast(':', "").trim().toFloatOrNull()
      if (key.isEmpty() || lvl == null) null else key to lvl
    }
    // toMap keeps the sorted order, so the map's keys, and the manual load order below, run from
    // highest level to lowest.
    val map = raw.sortedByDescending { it.second }.toMap()
    val activity = currentActivity() ?: run {
      if (WLog.enabled) Log.e(TAG, "Không lấy được currentActivity -> bỏ lượt nạp id manual"); return
    }
    if (!AdmobSdkState.isReady()) {
      if (WLog.enabled) Log.w(TAG, "SDK chưa sẵn sàng -> bỏ lượt nạp id manual"); return
    }
    activity.runOnUiThread {
      manualIds = map
      val entry = map.keys.map { TIER_MANUAL to it }
      // Xóa mọi entry manual + id trùng khỏi queue rồi chèn đầu theo level cao → thấp
      // Xóa trước để ko bị dup id
      lastEntry.removeAll { it.first == TIER_MANUAL || it.second in map }
      lastEntry.addAll(0, entry)
      if (WLog.enabled) Log.d(TAG, "loadManual: $map")
      // Captures the current generation, so a later clear/destroy stops this chain.
      loadEntry(activity, entry, 0, loadGeneration, null)
    }
  }

  /** BƯỚC 2/3 — Duyệt LẦN LƯỢT từng entry: bỏ qua id không hoạt động / đã cache / đang load
   *  (inFlight) / đang hẹn retry (scheduledRetry). Id đang nghỉ (ReloadFailLimit) hoặc load lỗi
   *  → manual thì hẹn retry, tầng khác ghi vào failedIds. Xử lý xong → chạy entry kế tiếp.
   *  Xong entry cuối → báo tier done; generation đã đổi thì bỏ. */
  private fun loadEntry(activity: Activity, entry: List<Pair<String, String>>, i: Int, gen: Int, doneToken: String?) {
    // A chain started before clear/destroy stops here instead of loading into the new generation.
    if (gen != loadGeneration) return
    // Manual loads and refills pass a null token, so they never send OnNativeTierDone.
    if (i >= entry.size) { if (doneToken != null) reportTierDone(doneToken); return }
    val (tier, id) = entry[i]
    // Bỏ qua nếu: id KHÔNG nằm trong list hoạt động, đã cache, đang load, hoặc đang hẹn retry.
    if (!isActive(id) || isIdCached(id) || id in inFlight || id in scheduledRetry) {
      if (WLog.enabled) Log.d(TAG, "Bỏ qua [$tier] $id (id đã nghỉ / đã có ad cache / đang load / đang chờ retry)")
      loadEntry(activity, entry, i + 1, gen, doneToken); return
    }
    if (ReloadFailLimit.isResting(id)) {
      if (WLog.enabled) Log.d(TAG, "Bỏ qua [$tier] $id (đang nghỉ do lỗi liên tục)")
      // Manual ids get their own retry timer because only startRetry drains failedIds, and manual
      // loads never lead to it. Other tiers wait there for startRetry.
      if (tier == TIER_MANUAL) scheduleIdRetry(activity, tier, id, gen) else rememberFailed(tier, id)
      loadEntry(activity, entry, i + 1, gen, doneToken); return
    }
    loadOne(activity, id, tier, gen) { ok ->
      if (gen != loadGeneration) return@loadOne
      if (!ok) { if (tier == TIER_MANUAL) scheduleIdRetry(activity, tier, id, gen) else rememberFailed(tier, id) }
      loadEntry(activity, entry, i + 1, gen, doneToken)
    }
  }

  /** Báo Unity load xong 1 bộ id (token = "idHi|idMe|idAll", ghép ở entry API).
   *  Manual thì KHÔNG báo. */
  private fun reportTierDone(token: String) {
    sendToUnity("OnNativeTierDone", token)
  }

  // Hết list: báo fail nếu pool rỗng, rồi hẹn retry các id lỗi
  fun startRetry() {
    val activity = currentActivity() ?: return
    activity.runOnUiThread {
      // Pool rỗng và không còn id đang load → báo Unity BƯỚC 6
      if (poolCount == 0 && inFlight.isEmpty()) {
        if (WLog.enabled) Log.w(TAG, "Hết list, pool vẫn rỗng -> OnNativeFailed")
        sendToUnity("OnNativeFailed", "false|Không load được ad nào")
      }

      // Lấy các id lỗi ra, xếp theo tierOrder (all → me → hi) rồi hẹn retry
      val gen = loadGeneration
      // Taken as a snapshot and then cleared. From here on each id is kept alive by its own retry
      // chain, not collected in failedIds again. sortedBy is stable, so ids in the same tier keep
      // their failure order.
      val pending = failedIds.sortedBy { tierOrder(it.first) }.also { failedIds.clear() }
      if (pending.isNotEmpty() && WLog.enabled) Log.d(TAG, "${pending.size} id fail sẽ retry nền")
      // Mỗi id chạy retry ĐỘC LẬP: hẹn retry song song, KHÔNG chờ/chuỗi lẫn nhau.
      for ((tier, id) in pending) scheduleIdRetry(activity, tier, id, gen)
    }
  }
  // Id đã có ad trong pool (ở bất kỳ tầng nào)
  private fun isIdCached(id: String) = loadedByTier.values.any { id in it }

  /** Ghi một id fail vào failedIds (chờ startRetry) (bỏ id ngoài list hoạt động). */
  private fun rememberFailed(tier: String, id: String) {
    if (!isActive(id)) return // id ngoài list hoạt động → dừng hẳn, không chờ retry.
    // Chống trùng: cùng id đã có trong failedIds thì thôi (tránh phình/load trùng).
    if (failedIds.none { it.second == id }) failedIds += tier to id
  }

  /** Hạng tầng để SẮP THỨ retry: xếp chỉ số theo TIER_LOAD. Tầng lạ xếp cuối. */
  private fun tierOrder(tier: String): Int = TIER_LOAD.indexOf(tier).let { if (it < 0) TIER_LOAD.size else it }

  // ===== 4. Build AdLoader trên worker thread, load ngay trên UI thread =====
  /** Dựng AdLoader BG rồi gửi về UI load. Gen cũ thì gỡ inFlight rồi bỏ. done(ok) → success/fail. */
  private fun loadOne(activity: Activity, adUnitId: String, tier: String, gen: Int, done: (Boolean) -> Unit) {
    // loadingCount mirrors inFlight's size in a volatile field, so isLoading can be read from any
    // thread.
    inFlight.add(adUnitId); loadingCount = inFlight.size
    // startedAt: mốc bắt đầu request; RequestReport.loaded/failed tính thời gian từ đây.
    val startedAt = SystemClock.elapsedRealtime()
    buildHandler.post {
      // Worker tạo AdLoader; lỗi thì để main dựng lại.
      val loader = try { buildLoader(activity, adUnitId, tier, gen, startedAt, done) } catch (e: Exception) {
        if (WLog.enabled) Log.e(TAG, "Dựng AdLoader nền lỗi [$tier] $adUnitId: ${e.message}", e); null
      }
      // loadAd chạy trên main; dựng lỗi ở worker thì dựng lại trên main.
      mainHandler.post {
        // The request is dropped before loadAd when clear/destroy ran while the loader was being
        // built. It leaves inFlight alone: clear emptied it, and a new load of the id may mark it.
        if (gen != loadGeneration) return@post
        val ldr = try { loader ?: buildLoader(activity, adUnitId, tier, gen, startedAt, done) } catch (e: Exception) {
          if (WLog.enabled) Log.e(TAG, "Dựng AdLoader main lỗi [$tier] $adUnitId: ${e.message}", e)
          // Reporting failure keeps the sequential chain moving to the next entry.
          inFlight.remove(adUnitId); loadingCount = inFlight.size; done(false); return@post
        }
        // Gửi request ad.
        ldr.loadAd(AdRequest.Builder().build())
      }
    }
  }

  /** Dựng AdLoader: listener ad loaded/failed/clicked/impression + PaidEvent + options. */
  private fun buildLoader(activity: Activity, adUnitId: String, tier: String, gen: Int, startedAt: Long, done: (Boolean) -> Unit): AdLoader {
    val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
    val nativeOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
    return AdLoader.Builder(activity, adUnitId)
      .forNativeAd { ad -> // 5a loaded: bỏ inFlight, gen cũ thì hủy ad. Báo request, gắn PaidEvent, đẩy vào pool.
          // After clear/destroy no pool will hold this ad, so it is destroyed here.
          if (gen != loadGeneration) { ad.destroy(); return@forNativeAd }
          inFlight.remove(adUnitId); loadingCount = inFlight.size
          sendToUnity("OnNativeRequest", RequestReport.loaded(adUnitId, ad, startedAt))
          // Doanh thu ad → OnNativePaid
          ad.setOnPaidEventListener { v ->
            sendToUnity("OnNativePaid", "${v.valueMicros}|${v.currencyCode}|${v.precisionType}|${PaidReport.source(adUnitId, ad)}")
          }
          // The ad is stored before done(true), so the next step of the chain already sees this id
          // as cached.
          storeAd(tier, adUnitId, ad); done(true)
        }
        .withAdListener(object : AdListener() {
          override fun onAdFailedToLoad(error: LoadAdError) { // 5b failed: bỏ inFlight, gen cũ thì bỏ. Báo request lỗi, ghi ReloadFailLimit, done(false)
            if (gen != loadGeneration) return
            inFlight.remove(adUnitId); loadingCount = inFlight.size
            sendToUnity("OnNativeRequest", RequestReport.failed(adUnitId, error, startedAt))
            if (WLog.enabled) Log.e(TAG, "Load lỗi [$tier] $adUnitId [${error.code}]: ${error.message}")
            ReloadFailLimit.onFail(TAG, adUnitId, error.code); done(false)
          }
          override fun onAdClicked() { sendToUnity("OnNativeClicked", "Ad clicked") }
          override fun onAdImpression() {
            // Có list activeIds & id không phải manual → OnNativeIdImpression
            if (activeIds.isNotEmpty() && !manualIds.containsKey(adUnitId)) {
              sendToUnity("OnNativeIdImpression", adUnitId)
            }
            // Luôn báo OnNativeImpression
            sendToUnity("OnNativeImpression", "Ad impression") }
        })
        .withNativeAdOptions(nativeOptions).build()
    }

  // ===== 5. Lưu ad vào pool theo tầng, reset retry =====
  private fun storeAd(tier: String, adUnitId: String, ad: NativeAd) {
    // getOrPut also creates a map for a tier name not set up in loadedByTier.
    loadedByTier.getOrPut(tier) { LinkedHashMap() }[adUnitId]?.destroy() // nếu đã có 1 ad của chính id đó ở tầng này thì hủy cái cũ
    loadedByTier[tier]?.put(adUnitId, ad)
    loadedAt[adUnitId] = SystemClock.elapsedRealtime()
    // Recounted rather than incremented, because replacing an ad for the same id leaves the tier
    // size unchanged.
    poolCount = loadedByTier.values.sumOf { it.size } // recount sau khi đẩy
    retryAttempts.remove(adUnitId)                                 // reset retry
    ReloadFailLimit.onSuccess(adUnitId)
    if (WLog.enabled) Log.d(TAG, "Loaded [$tier] $adUnitId (pool $poolCount)")
    schedulePurge()
    // Báo Unity OnNativeLoaded(true) mỗi ad load xong.
    sendToUnity("OnNativeLoaded", "true")
  }

  // ===== 6b. Dọn ad quá HẠN =====
  /** Hủy ad trong pool đã quá maxAgeMs; trả về số ad đã hủy. */
  private fun purgeExpired(): Int {
    if (maxAgeMs <= 0L) return 0  // maxAgeMs <= 0 → không hạn
    val now = SystemClock.elapsedRealtime()
    var purged = 0
    for (byId in loadedByTier.values) {
      val it = byId.iterator()
      while (it.hasNext()) {
        val (id, ad) = it.next()
        // An ad with no recorded load time counts from 0 on the elapsedRealtime clock. It is
        // purged once the device has been up longer than maxAgeMs.
        if (now - (loadedAt[id] ?: 0L) >= maxAgeMs) { ad.destroy(); loadedAt.remove(id); it.remove(); purged++ }
      }
    }
    if (purged > 0) {
      poolCount = loadedByTier.values.sumOf { it.size } // recount sau khi dọn
      if (WLog.enabled) Log.d(TAG, "purgeExpired: gỡ $purged ad quá ${maxAgeMs}ms (pool còn $poolCount)")
    }
    return purged
  }

  /** Hẹn dọn pool lúc ad cũ nhất hết hạn (trễ tối thiểu 50ms). */
  private fun schedulePurge() {
    // Removing first leaves at most one purge tick pending.
    mainHandler.removeCallbacks(purgeTick)
    // With no age limit or an empty pool, no tick is scheduled.
    if (maxAgeMs <= 0L || poolCount == 0) return
    val oldest = loadedAt.values.minOrNull() ?: return
    // Fires when the oldest ad reaches maxAgeMs. For example, an ad loaded at 10000 with maxAgeMs
    // 30000, checked at 35000, gives a 5000 ms delay. An already overdue ad gives a negative
    // value, which is raised to 50 ms.
    mainHandler.postDelayed(purgeTick, (oldest + maxAgeMs - SystemClock.elapsedRealtime()).coerceAtLeast(50L))
  }

  /** NẠP BÙ pool sau khi lấy ad: duyệt lại queue list (loadEntry tự bỏ qua id đã cache /
   *  đang load / đang hẹn retry / không hoạt động). Gọi từ takeHighest. */
  private fun refill() {
    if (lastEntry.isEmpty()) return                              // chưa từng có queue list → đợi Unity
    val activity = currentActivity() ?: return                  // hết activity → không nạp
    loadEntry(activity, lastEntry.toList(), 0, loadGeneration, null)
  }

  // ===== 3. Hẹn thử lại từng id riêng theo lũy thừa 2 (2s → 4s → ... tối đa 64s). BƯỚC 4 =====
  /** Hẹn retry RIÊNG cho một id: lần n chờ 2^min(n,6)*1000 ms; id đang nghỉ (ReloadFailLimit) thì
   *  chờ hết thời gian nghỉ còn lại. Tới giờ → bỏ khỏi scheduledRetry rồi load lại; lỗi tiếp thì
   *  hẹn lần sau. Đổi generation thì thôi. */
  private fun scheduleIdRetry(activity: Activity, tier: String, id: String, gen: Int) {
    // add returns false when the id already has a timer. The existing delay is left as is.
    if (!scheduledRetry.add(id)) { // đã có hẹn đang chờ → bỏ qua, KHÔNG ghi đè timer cũ
      if (WLog.enabled) Log.d(TAG, "Bỏ qua hẹn retry [$tier] $id (đã có chain đang chờ)")
      return
    }
    // Counts scheduled retries. It is reset only by a successful load in storeAd or by
    // clear/destroy.
    val attempt = (retryAttempts[id] ?: 0) + 1 // Số lần hẹn retry + 1
    retryAttempts[id] = attempt
    // Id đang nghỉ do lỗi liên tục → hẹn theo thời gian nghỉ còn lại, thay cho lũy thừa 2.
    val restLeft = ReloadFailLimit.restLeftMs(id)
    // Worked delays: attempt 1 waits 2000 ms, attempt 2 waits 4000 ms, attempt 5 waits 32000 ms,
    // and attempt 6 and later wait 64000 ms because the exponent is capped at 6. A remaining rest
    // time from ReloadFailLimit replaces this backoff entirely.
    val delay = if (restLeft > 0) restLeft else (1000L * 2.0.pow(attempt.coerceAtMost(6))).toLong()
    if (WLog.enabled) Log.d(
      TAG,
      if (restLeft > 0) "Hẹn thử lại [$tier] $id sau ${restLeft / 1000}s (đang nghỉ do lỗi liên tục)"
      else "Hẹn retry [$tier] $id sau ${delay / 1000}s (lần $attempt)"
    )
    val retry = object : Runnable {
      override fun run() {
        // An object expression is used instead of a lambda so that `this` is this Runnable and it
        // can be removed from pendingRetries.
        pendingRetries.remove(this) // gỡ khỏi danh sách hẹn
        scheduledRetry.remove(id) // hết hẹn → id này ĐƯỢC hẹn lại nếu load lỗi tiếp
        // scheduledRetry is cleared before the generation check, so a stale timer never leaves the
        // id blocked from future retries.
        if (gen != loadGeneration) return
        // Bỏ nếu id không hoạt động / đã có ad cache / đang load
        if (!isActive(id) || isIdCached(id) || id in inFlight) return
        loadOne(activity, id, tier, gen) { ok ->
          if (gen != loadGeneration) return@loadOne
          if (!ok) scheduleIdRetry(activity, tier, id, gen)       // lỗi tiếp → hẹn lần sau
        }
      }
    }
    pendingRetries += retry
    mainHandler.postDelayed(retry, delay) // MUST BE MAIN THREAD
  }


  /** BƯỚC 7 — Unity xin ad để hiện → theo ƯU TIÊN TẦNG (manual → hi → me → all). Tầng manual lấy
   *  id có level CAO nhất; tầng khác lấy ad vào pool sớm nhất. XOÁ ad khỏi pool, poolCount đếm lại,
   *  NẠP BÙ bằng refill(). Trả về ad hoặc null nếu pool rỗng. */
  internal fun takeHighest(): NativeAd? {
    // Purging first means an expired ad is never handed out.
    purgeExpired()
    // MANUAL lấy cái level CAO nhất theo bảng id→level.
    var picked: NativeAd? = null
    for (tier in TIER_SHOW) {
      val byId = loadedByTier[tier] ?: continue
      // For manual, an id missing from manualIds (for example, dropped by a newer loadManual)
      // ranks as level 0. Other tiers take the first key in LinkedHashMap insertion order.
      val id = (if (tier == TIER_MANUAL) byId.keys.maxByOrNull { manualIds[it] ?: 0f } else byId.keys.firstOrNull()) ?: continue
      picked = byId.remove(id); loadedAt.remove(id)
      poolCount = loadedByTier.values.sumOf { it.size }
      if (WLog.enabled) Log.d(TAG, "takeHighest: lấy ad tầng [$tier] (pool còn $poolCount)")
      break
    }
    schedulePurge()
    // Runs after removal, so the taken id no longer counts as cached and is loaded again.
    refill() // lấp thêm theo queue list
    return picked
  }

  // =====================================================================
  // API DÙNG CHUNG — Unity biết còn/đang load ad.
  //   isAdReady : pool có ad, Show gọi được.
  //   getCount  : số ad còn trong cache.
  //   isLoading : còn id đang load hay không.
  //   clear     : hủy TOÀN BỘ ad cache + hẹn + list; component tự về ẩn.
  //   destroy   : dọn toàn bộ như clear.
  // =====================================================================

  fun isAdReady(): Boolean = poolCount > 0      // pool có ad không
  fun getCount(): Int = poolCount                // số ad còn trong cache
  fun isLoading(): Boolean = loadingCount > 0   // còn id nào đang load

  /** Hủy TẤT CẢ ad cache + mọi hẹn/retry + queue list. poolCount = 0, isLoading=false.
   *  Tăng loadGeneration → callback load còn sót bị bỏ. Chạy TRÊN MAIN. */
  fun clear() {
    releaseAll("cleared")
  }

  /** PUBLIC destroy(): gọi từ Unity. Dọn toàn bộ TRÊN MAIN như clear(). */
  fun destroy() {
    releaseAll("destroyed")
  }

  /** Hủy TOÀN BỘ ad cache + mọi hẹn/retry + timer dọn. Dùng chung cho clear/destroy. */
  private fun releaseAll(reason: String) {
    val activity = currentActivity()
    // Without an activity, the release is still posted to the main looper, so doRelease always
    // runs on main.
    if (activity != null) activity.runOnUiThread { doRelease(reason) } else mainHandler.post { doRelease("$reason (no activity)") }
  }

  /** Việc dọn thật — chỉ chạy TRÊN MAIN: hủy hẹn, ẩn component hiển thị, hủy mọi ad trong pool. */
  private fun doRelease(reason: String) {
    // The generation changes first, so load callbacks that arrive later destroy their ads instead
    // of storing them.
    invalidateLoading()
    mainHandler.removeCallbacks(purgeTick) // hủy hẹn dọn pool
    NativeAdDisplay.releaseAll() // component hiển thị tự về ẩn.
    // Hủy TỪNG ad trong mọi tầng rồi reset rỗng.
    loadedByTier.values.forEach { it.values.forEach { ad -> ad.destroy() }; it.clear() }
    poolCount = 0; loadedAt.clear()
    lastEntry.clear()        // bỏ queue list
    failedIds.clear()
    retryAttempts.clear()
    if (WLog.enabled) Log.d(TAG, "NativeAdManager $reason")
  }


  /**
   *  GỌI TỚI ĐỐI TƯỢNG CÓ TÊN = unityGameObjectName một hàm có tên method với con string param. */
  internal fun sendToUnity(method: String, param: String = "") {
    // Exceptions are logged and swallowed, so a failed callback never breaks a load chain or
    // retry.
    try {
      UnityPlayer.UnitySendMessage(unityGameObjectName, method, param)
      if (WLog.enabled) Log.d(TAG, "Sent to Unity [$unityGameObjectName.$method]: $param")
    } catch (e: Exception) {
      if (WLog.enabled) Log.e(TAG, "UnitySendMessage failed: ${e.message}")
    }
  }

  // ========================================================================================
  // Hủy các hẹn load, cờ đang load. Tăng thế hệ để các callback load quay lại sau đó
  // sẽ hủy ad ngay thay vì thêm vào pool
  // ========================================================================================
  private fun invalidateLoading() {
    loadGeneration++                       // tăng thế hệ: mọi callback/hẹn load CŨ sau đây tự bỏ
    pendingRetries.forEach { mainHandler.removeCallbacks(it) } // hủy các hẹn retry
    pendingRetries.clear()
    inFlight.clear(); loadingCount = 0     // bỏ các id đang load của thế hệ cũ
    scheduledRetry.clear()                 // bỏ hẹn retry dở dang của thế hệ cũ
  }
}
