// Stand-in for the Unity Ads network SDK (can't be had here): init, token, privacy, the configurations and errors.
package com.unity3d.ads

import android.os.Handler
import android.os.Looper

class UnityAdsError(val code: Int, val message: String?)

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED }

enum class ShowFinishState { COMPLETED, SKIPPED }

class MediationInfo(val name: String, val version: String, val adapterVersion: String) {
    override fun toString() = "$name $version/$adapterVersion"
}

class InitializationConfiguration private constructor(val gameId: String, val testMode: Boolean) {
    class Builder(private val gameId: String) {
        private var testMode = false
        fun withTestMode(testMode: Boolean) = apply { this.testMode = testMode }
        fun withMediationInfo(info: MediationInfo) = this
        fun build() = InitializationConfiguration(gameId, testMode)
    }
}

class TokenConfiguration private constructor(val format: AdFormat, val mediation: MediationInfo?) {
    class Builder(private val format: AdFormat) {
        private var mediation: MediationInfo? = null
        fun withMediationInfo(info: MediationInfo) = apply { mediation = info }
        fun build() = TokenConfiguration(format, mediation)
    }
}

/** What a load asks for: the placement and the bid's markup. */
class LoadConfiguration private constructor(val placementId: String, val adMarkup: String?) {
    class Builder(private val placementId: String) {
        private var markup: String? = null
        fun withAdMarkup(adMarkup: String) = apply { markup = adMarkup }
        fun withMediationInfo(info: MediationInfo) = this
        fun build() = LoadConfiguration(placementId, markup)
    }
}

object UnityAds {
    /** The configuration of the last initialize that succeeded; null until then. */
    @Volatile internal var config: InitializationConfiguration? = null
    @Volatile private var consent: Boolean? = null
    @Volatile private var optOut: Boolean? = null

    /** Answers once on the main looper: null when the game id is a Unity game id (digits), else why not. */
    fun initialize(config: InitializationConfiguration, listener: (UnityAdsError?) -> Unit) = onMain {
        if (config.gameId.isNotEmpty() && config.gameId.all(Char::isDigit)) {
            this.config = config
            listener(null)
        } else {
            listener(UnityAdsError(52002, "Invalid game id: ${config.gameId}"))
        }
    }

    fun isInitialized(): Boolean = config != null

    fun getVersion(): String = "4.21.0"

    /** What the exchange bids on: the game, the format and the privacy choices; null before init. */
    fun getToken(config: TokenConfiguration, listener: (String?) -> Unit) = onMain {
        listener(this.config?.let { "game=${it.gameId};format=${config.format};consent=$consent;opt_out=$optOut;by=${config.mediation}" })
    }

    fun setUserConsent(consent: Boolean) {
        this.consent = consent
    }

    fun setUserOptOut(optOut: Boolean) {
        this.optOut = optOut
    }
}

internal fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
