// Stand-in for the Mintegral network SDK (can't be had here): the SDK's init surface and its debug flag.
package com.mbridge.msdk

import android.content.Context
import com.mbridge.msdk.out.SDKInitStatusListener

interface MBridgeSDK {
    enum class PLUGIN_LOAD_STATUS { INITIAL, INCOMPLETED, COMPLETED }

    fun getStatus(): PLUGIN_LOAD_STATUS

    fun init(config: Map<String, String>, context: Context, listener: SDKInitStatusListener?)
}

object MBridgeConstans {
    /** Logs each ad request when set. */
    @JvmField var DEBUG = false
}
