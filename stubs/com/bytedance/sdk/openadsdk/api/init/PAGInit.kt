// Stand-in for the Pangle SDK (can't be had here): config, init and the bidding token.
package com.bytedance.sdk.openadsdk.api.init

import android.content.Context
import com.bytedance.sdk.openadsdk.api.bidding.PAGBiddingRequest
import com.bytedance.sdk.openadsdk.api.main
import org.json.JSONObject
import java.util.Locale

class PAGConfig private constructor(val appId: String?, val debug: Boolean) {
    class Builder {
        private var appId: String? = null
        private var debug = false

        fun setUserData(userData: String) = apply { PAGSdk.userData = userData }
        fun appId(appId: String) = apply { this.appId = appId }
        fun debugLog(debug: Boolean) = apply { this.debug = debug }
        fun setAdxId(adxId: String) = this
        fun supportMultiProcess(support: Boolean) = this
        fun build() = PAGConfig(appId, debug)
    }

    companion object {
        fun setUserData(userData: String) { PAGSdk.userData = userData }
        /** The stand-in draws no app icon on its app open ads. */
        fun setAppIconId(iconResId: Int) {}
    }
}

interface PAGBidCallback {
    fun onBiddingTokenCollected(biddingToken: String)
    fun onBiddingTokenFailed(error: PAGBidError)
}

class PAGBidError(message: String) : Exception(message)

object PAGSdk {
    interface PAGInitCallback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    /** The config of the last init the network accepted (a numeric app id); null until then. */
    @Volatile internal var config: PAGConfig? = null
    @Volatile internal var context: Context? = null
    @Volatile internal var userData: String? = null

    fun init(context: Context, config: PAGConfig, callback: PAGInitCallback) {
        main.post {
            if (config.appId.isNullOrEmpty() || !config.appId.all(Char::isDigit)) {
                callback.fail(4000, "invalid app id: ${config.appId}")
            } else {
                this.context = context
                this.config = config
                callback.success()
            }
        }
    }

    fun getSDKVersion() = "8.4.0.5"

    fun isInitSuccess() = config != null

    /** What a bid request carries for the exchange: the app, the slot and size asked for, the user's region. */
    fun getBiddingToken(context: Context, request: PAGBiddingRequest, callback: PAGBidCallback) {
        main.post {
            val config = config ?: return@post callback.onBiddingTokenFailed(PAGBidError("SDK not initialized"))
            callback.onBiddingTokenCollected(JSONObject()
                .put("app_id", config.appId)
                .putOpt("adx_id", request.adxId)
                .putOpt("slot_id", request.slotId)
                .putOpt("banner_size", request.bannerSize)
                .putOpt("target_region", Locale.getDefault().country.ifEmpty { null })
                .toString())
        }
    }
}
