package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

/**
 * Tells [Initializer] whether someone else, such as another mediation SDK's Mintegral adapter in
 * the same app, has started `MBridgeSDK.init` that has not finished yet.
 */
internal interface MintegralForeignInitProbe {

    /** True while an init of the SDK is running that CloudX did not start. */
    fun isInitInFlight(sdk: MBridgeSDK): Boolean

    /** Whether the SDK counts itself initialized; null when that can't be told. */
    fun isSdkInited(sdk: MBridgeSDK): Boolean?
}

/**
 * Reads the SDK's own load status: `INCOMPLETED` is an init in flight, `COMPLETED` an init done.
 * Holds no state, so building it (while [Initializer] loads) can't fail.
 */
internal class DefaultMintegralForeignInitProbe : MintegralForeignInitProbe {

    override fun isInitInFlight(sdk: MBridgeSDK): Boolean =
        sdk.getStatus() == MBridgeSDK.PLUGIN_LOAD_STATUS.INCOMPLETED

    override fun isSdkInited(sdk: MBridgeSDK): Boolean? =
        runCatching { sdk.getStatus() == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED }.getOrNull()
}
