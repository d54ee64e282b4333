// Stand-in for the Mintegral network SDK (can't be had here): the SDK itself: init, the app it runs for, the consent given.
package com.mbridge.msdk.system

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.MBridgeSDK.PLUGIN_LOAD_STATUS
import com.mbridge.msdk.out.SDKInitStatusListener

class MBridgeSDKImpl internal constructor() : MBridgeSDK {
    @Volatile private var state = PLUGIN_LOAD_STATUS.INITIAL
    @Volatile internal var appId: String? = null
    @Volatile internal var consent: Int? = null
    @Volatile internal var doNotTrack = false

    override fun getStatus(): PLUGIN_LOAD_STATUS = state

    fun getMBConfigurationMap(appId: String, appKey: String): Map<String, String> =
        mapOf(APP_ID to appId, APP_KEY to appKey)

    /** In flight from the call until the main looper has checked the app's keys; then completed, or back to initial. */
    override fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener?) {
        state = PLUGIN_LOAD_STATUS.INCOMPLETED
        Handler(Looper.getMainLooper()).post {
            if (config[APP_ID].isNullOrBlank() || config[APP_KEY].isNullOrBlank()) {
                state = PLUGIN_LOAD_STATUS.INITIAL
                listener?.onInitFail("EXCEPTION_APP_ID_EMPTY")
            } else {
                appId = config[APP_ID]
                state = PLUGIN_LOAD_STATUS.COMPLETED
                listener?.onInitSuccess()
            }
        }
    }

    fun setConsentStatus(context: Context, consent: Int) {
        this.consent = consent
    }

    /** No consent given: the SDK goes by its own rules. */
    fun setConsentStatus(context: Context) {
        consent = null
    }

    fun setDoNotTrackStatus(context: Context, doNotTrack: Boolean) {
        this.doNotTrack = doNotTrack
    }

    private companion object {
        const val APP_ID = "appId"
        const val APP_KEY = "appKey"
    }
}
