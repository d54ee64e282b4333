/*
 * Reports whether the Mintegral SDK is ready: true if the Initializer.initialized flag is set,
 * otherwise true only when the SDK's plugin load status is COMPLETED.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory

internal fun isMintegralSdkInitialized(): Boolean =
    Initializer.initialized.get() || mbridgeStatusCompleted()

@Suppress("TooGenericExceptionCaught")
internal fun mbridgeStatusCompleted(
    sdk: MBridgeSDK? = null
): Boolean =
    try {
        (sdk ?: MBridgeSDKFactory.getMBridgeSDK())
            .getStatus() == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
    } catch (_: Throwable) {
        // Any Throwable from getting the SDK or its status counts as not ready.
        false
    }
