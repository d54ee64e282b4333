// Stand-in for the Vungle (Liftoff Monetize) SDK (can't be had here): init, the bidding token, privacy, errors.
package com.vungle.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

interface InitializationListener {
    fun onSuccess()
    fun onError(vungleError: VungleError)
}

interface BidTokenCallback {
    fun onBidTokenCollected(bidToken: String)
    fun onBidTokenError(errorMessage: String)
}

open class VungleError(val code: Int, val errorMessage: String)

class AdConfig

object VungleAds {
    internal val main = Handler(Looper.getMainLooper())

    @Volatile
    internal var appId: String? = null
    @Volatile
    private var integration = ""

    internal fun isInitialized() = appId != null

    fun getSdkVersion(): String = "7.7.9"

    fun setIntegrationName(name: String, version: String) {
        integration = "$name/$version"
    }

    /** Answers on the main looper: a blank app id names no app. */
    fun init(context: Context, appId: String, callback: InitializationListener) {
        main.post {
            if (appId.isBlank()) return@post callback.onError(VungleError(2, "invalid app id"))
            this.appId = appId
            callback.onSuccess()
        }
    }

    /** On the main looper: what a bid request carries (the app, the integration, the privacy set); none before init. */
    fun getBiddingToken(context: Context, callback: BidTokenCallback) {
        main.post {
            val app = appId ?: return@post callback.onBidTokenError("SDK not initialized")
            callback.onBidTokenCollected(
                "app=$app;integration=$integration;gdpr=${VunglePrivacySettings.gdpr};ccpa=${VunglePrivacySettings.ccpa}"
            )
        }
    }
}

object VungleMediationLogger {
    fun logError(entry: Any?, message: String) {
        Log.e("VungleAds", message)
    }
}

object VunglePrivacySettings {
    @Volatile
    internal var gdpr: Boolean? = null
    @Volatile
    internal var ccpa: Boolean? = null

    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String?) {
        gdpr = optIn
    }

    fun setCCPAStatus(optIn: Boolean) {
        ccpa = optIn
    }
}
