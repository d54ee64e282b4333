/*
 * Starts the Vungle SDK and tells the CloudX listener whether it is ready. A call first checks the
 * shared initialized flag, then reads the app ID from server extras, sets the integration name,
 * and calls VungleAds.init with the application context instead of the caller's context. The
 * result arrives later in onSuccess or onError, and each of these updates the flag before
 * notifying the listener.
 */
package io.cloudx.adapter.vungle

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import java.util.concurrent.atomic.AtomicBoolean

internal object Initializer : CloudXAdapterInitializer() {

    /**
     * The flag becomes true only in onSuccess, so a call made while an earlier init is still
     * running also goes on to VungleAds.init.
     */
    private val initialized = AtomicBoolean(false)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras

        if (initialized.get()) {
            logger.d("Vungle SDK already initialized")
            listener.onInitialized()
            return
        }

        // Retrieve Vungle App ID from server extras
        val vungleAppId = serverExtras.getVungleAppId()

        // A null or empty ID fails at once with an invalid server extras error and never reaches
        // the SDK.
        if (vungleAppId.isNullOrEmpty()) {
            logger.e("Vungle app ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Vungle app ID is null or empty")
            )
            return
        }

        logger.d("Initializing Vungle SDK with app id: $vungleAppId")

        // Set integration name/version on Vungle SDK static object before init
        VungleAds.setIntegrationName("cloudx", "7.7.9.1")

        val applicationContext = context.applicationContext

        // Initialize Vungle SDK
        VungleAds.init(
            applicationContext,
            vungleAppId,
            object : InitializationListener {
                override fun onSuccess() {
                    logger.d("Vungle SDK v${VungleAds.getSdkVersion()} initialized successfully")
                    initialized.set(true)
                    listener.onInitialized()
                }

                override fun onError(vungleError: VungleError) {
                    // Clearing the flag means a later initialize call will run the full init
                    // again.
                    initialized.set(false)
                    logger.e("Vungle SDK failed to initialize: ${vungleError.errorMessage}")
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(vungleError.errorMessage)
                    )
                }
            }
        )
    }
}
