// Stand-in for the Moloco SDK (can't be had here): init, the bid token, ad creation, errors and the metrics backlog.
package com.moloco.sdk.publisher

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

class MediationInfo(val name: String)

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

interface MolocoInitializationListener {
    fun onMolocoInitializationStatus(initStatus: MolocoInitStatus)
}

interface MolocoBidTokenListener {
    fun onBidTokenResult(bidToken: String, error: MolocoAdError.ErrorType?)
}

class MolocoAdError(val errorType: ErrorType, val description: String) {
    enum class ErrorType(val errorCode: Int, val description: String) {
        SDK_INIT_ERROR(1000, "SDK initialization failed"),
        AD_LOAD_FAILED_SDK_NOT_INIT(1001, "SDK not initialized"),
        SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT(1002, "persistent HTTP request failed to initialize"),
        SDK_INVALID_CONFIGURATION(1003, "invalid configuration"),
        AD_LOAD_FAILED(2000, "ad load failed"),
        AD_LOAD_TIMEOUT_ERROR(2001, "ad load timed out"),
        AD_LOAD_LIMIT_REACHED(2002, "ad load limit reached"),
        AD_BID_PARSE_ERROR(2003, "bid response could not be parsed"),
        AD_LOAD_WEBVIEW_FAILED(2004, "webview failed"),
        AD_SHOW_ERROR(3000, "ad show failed"),
        AD_SHOW_ERROR_ALREADY_DISPLAYING(3001, "an ad is already displaying"),
        AD_SHOW_ERROR_NOT_LOADED(3002, "ad not loaded"),
        AD_SIGNAL_COLLECTION_FAILED(4000, "signal collection failed"),
    }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_INIT_FAILED(100, "SDK initialization failed"),
        UNABLE_TO_CREATE_AD(101, "unable to create the ad"),
        SDK_INIT_WAS_NOT_COMPLETED(102, "SDK initialization was not completed"),
    }
}

object Moloco {
    internal val main = Handler(Looper.getMainLooper())

    @Volatile
    internal var appContext: Context? = null
    @Volatile
    internal var appKey: String? = null

    fun isInitialized(): Boolean = appKey != null

    /** Answers on the main looper: a blank app key names no app. */
    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener) {
        appContext = initParams.appContext
        main.post {
            // Success here rests only on the key not being blank, and no request is made. The real
            // Moloco SDK initializes against its servers, so there a key the service does not know
            // ends in a failure status.
            val ok = initParams.appKey.isNotBlank()
            if (ok) appKey = initParams.appKey
            MetricsBacklog.add(if (ok) "sdk_init" else "sdk_init_failed", null)
            listener.onMolocoInitializationStatus(
                if (ok) MolocoInitStatus(Initialization.SUCCESS, "initialized for ${initParams.mediationInfo.name}")
                else MolocoInitStatus(Initialization.FAILURE, "app key is blank")
            )
        }
    }

    /** On the main looper: the signals a bid request carries (the app, the mediator, the privacy given); none before init. */
    fun getBidToken(mediationInfo: MediationInfo, context: Context, listener: MolocoBidTokenListener) {
        if (appContext == null) appContext = context.applicationContext
        main.post {
            MetricsBacklog.add("bid_token", null)
            val key = appKey ?: return@post listener.onBidTokenResult("", MolocoAdError.ErrorType.AD_SIGNAL_COLLECTION_FAILED)
            val privacy = MolocoPrivacy.settings
            // This stub builds the token as readable text from the key, the mediator name and two
            // privacy flags. The real SDK's bid token is an opaque encoded string that mediation
            // passes on without reading it.
            listener.onBidTokenResult(
                "app=$key;mediator=${mediationInfo.name};consent=${privacy.isUserConsent};doNotSell=${privacy.isDoNotSell}",
                null
            )
        }
    }

    fun createBanner(mediationInfo: MediationInfo, adUnitId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 320, 50) }

    fun createMREC(mediationInfo: MediationInfo, adUnitId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 300, 250) }

    fun createInterstitial(mediationInfo: MediationInfo, adUnitId: String, watermark: String?, callback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { InterstitialAd(adUnitId) }

    fun createRewardedInterstitial(mediationInfo: MediationInfo, adUnitId: String, watermark: String?, callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { RewardedInterstitialAd(adUnitId) }

    fun createNativeAd(mediationInfo: MediationInfo, adUnitId: String, watermark: String?, callback: (NativeAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { NativeAd(it, adUnitId) }

    private fun <T> create(adUnitId: String, callback: (T?, MolocoAdError.AdCreateError?) -> Unit, make: (Context) -> T) {
        val context = appContext
        when {
            !isInitialized() || context == null -> callback(null, MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED)
            adUnitId.isBlank() -> callback(null, MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD)
            else -> callback(make(context), null)
        }
    }
}

/** The metrics the SDK could not send (there is no network here), kept in a database on the device. */
internal object MetricsBacklog {
    fun add(event: String, placement: String?) {
        val context = Moloco.appContext ?: return
        val file = context.getDatabasePath("moloco_metrics_backlog.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS metrics (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "event TEXT NOT NULL, placement TEXT, created_at INTEGER NOT NULL)"
            )
            db.insert("metrics", null, ContentValues().apply {
                put("event", event)
                put("placement", placement)
                put("created_at", System.currentTimeMillis())
            })
        }
    }
}
