/*
 * Starts the Pangle SDK and reports the result to the host's init listener. initialize checks the
 * shared initialized flag first, then reads the Pangle app ID from server extras, builds a
 * PAGConfig and calls PAGSdk.init with the application context. The flag turns true only in the
 * success callback, so until then each call takes the full init path.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

public object Initializer : CloudXAdapterInitializer() {
    /**
     * Internal so other adapter code can check it; set true on the success callback and false on
     * the failure callback, so after a failure the next initialize call tries again.
     */
    internal val initialized = AtomicBoolean(false)

    public override fun initialize(params: CloudXAdapterInitParams) {
        // Groups the params used below into one local value so the with block can refer to
        // listener, logger, context and serverExtras by bare name.
        data class SafeParams(
            val listener: CloudXAdapterInitListener,
            val logger: CloudXLogger,
            val context: Context,
            val serverExtras: Bundle?
        )

        val safeParams = SafeParams(
            params.listener,
            params.logger,
            params.context,
            params.serverExtras
        )

        with(safeParams) {
            /**
             * After a successful init, later calls report success at once without calling into the
             * Pangle SDK again.
             */
            if (initialized.get()) {
                logger.d("Pangle SDK already initialized")
                listener.onInitialized()
                return
            }

            /**
             * A null or empty ID fails with invalid server extras, and PAGSdk.init is never
             * reached.
             */
            val pangleAppId = getPangleAppId(this.serverExtras)
            if (pangleAppId.isNullOrEmpty()) {
                val message = "Pangle app ID is null or empty"
                logger.e(message)
                listener.onInitializationFailed(
                    CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message)
                )
                return
            }

            /**
             * debugLog follows params.testMode, and the adx ID 312 is the same value
             * BidRequestExtrasProvider sets on its bidding requests.
             */
            logger.d("Initializing Pangle SDK with app id: $pangleAppId")
            // Setup Pangle configuration
            val pagConfig = PAGConfig.Builder()
                .setUserData(pangleMediationUserData())
                .appId(pangleAppId)
                .debugLog(params.testMode)
                .setAdxId("312")
                .supportMultiProcess(false)
                .build()

            // Initialize with the application context
            PAGSdk.init(
                context.applicationContext,
                pagConfig,
                object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        initialized.set(true)
                        logger.d("Pangle SDK v${PAGSdk.getSDKVersion()} initialized successfully")
                        listener.onInitialized()
                    }

                    override fun fail(code: Int, msg: String?) {
                        initialized.set(false)
                        logger.e("Pangle SDK failed to initialize: code=$code, message=$msg")
                        listener.onInitializationFailed(
                            CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                                "Pangle init failed: code=$code, message=$msg"
                            )
                        )
                    }
                }
            )
        }
    }
}
