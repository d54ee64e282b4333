// Stand-in for the InMobi SDK (can't be had here): init, log level, mute, consent and the bid token.
package com.inmobi.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.inmobi.compliance.InMobiPrivacyCompliance
import org.json.JSONObject

interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}

object InMobiSdk {
    enum class LogLevel { NONE, ERROR, DEBUG }

    private val ACCOUNT_ID = Regex("[0-9a-fA-F]{32}")

    /** The account of the last init the network accepted; null until then. */
    @Volatile internal var accountId: String? = null
    @Volatile internal var level = LogLevel.NONE
    @Volatile internal var muted = false
    @Volatile private var gdprConsent: JSONObject? = null

    /** Takes an account id of 32 hex digits; answers on the main looper. */
    fun init(context: Context, accountId: String, consentObject: JSONObject?, listener: SdkInitializationListener) {
        Handler(Looper.getMainLooper()).post {
            if (!ACCOUNT_ID.matches(accountId)) {
                listener.onInitializationComplete(Error("Invalid account id: $accountId"))
            } else {
                this.accountId = accountId
                listener.onInitializationComplete(null)
            }
        }
    }

    fun isSDKInitialized(): Boolean = accountId != null

    fun getVersion(): String = "11.5.1"

    fun setLogLevel(level: LogLevel) {
        this.level = level
    }

    fun setApplicationMuted(muted: Boolean) {
        this.muted = muted
    }

    fun setPartnerGDPRConsent(consent: JSONObject) {
        gdprConsent = consent
    }

    /** What a bid request carries for the exchange: the account, the partner's extras and the consent given. */
    fun getToken(extras: Map<String, String>?, keywords: String?): String? {
        val account = accountId ?: return null
        return JSONObject()
            .put("account", account)
            .put("extras", JSONObject(extras ?: emptyMap<String, String>()))
            .putOpt("gdpr", gdprConsent)
            .putOpt("do_not_sell", InMobiPrivacyCompliance.choice)
            .toString()
    }
}
