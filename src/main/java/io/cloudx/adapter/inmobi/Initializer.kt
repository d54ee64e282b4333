/*
 * Initializes the InMobi SDK once for any number of callers and reports the outcome to every
 * listener. The first call to get past the checks under the pending lock claims the started flag,
 * validates the account id and calls InMobiSdk.init outside the lock. Calls that arrive meanwhile
 * are queued in pending. Every way of finishing (the SDK callback, a thrown exception or a missing
 * account id) goes through resolve, which caches the outcome and drains the queue. Later calls
 * either find the SDK already initialized or replay the cached result, failures included.
 */
package io.cloudx.adapter.inmobi

import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Partner-SDK initializer (CloudXAdapterInitializer). We hold off `listener.onInitialized()`
 * until InMobi's own init callback returns.
 *
 * Concurrent init calls are deduplicated: extra listeners arriving while init is in flight
 * are queued and the SDK is only initialised once. Once init has resolved, later calls
 * replay the cached result.
 */
object Initializer : CloudXAdapterInitializer() {
    /**
     * Flipped once by the first caller that reaches init and never reset, so it alone decides who
     * runs InMobiSdk.init.
     */
    private val started = AtomicBoolean(false)

    private val completed = AtomicBoolean(false)

    @Volatile
    private var completedSuccess = false

    @Volatile
    private var completedError: CloudXError? = null

    /**
     * Holds the listeners awaiting the outcome, and is also the monitor guarding every read and
     * write of the completion state.
     */
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    /** Partner name (tp) from the latest init server extras, or null pre-init / tp omitted. */
    @Volatile
    var partnerName: String? = null
        private set

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger

        // Overwritten on every call, before any early return, so it follows the latest server
        // extras even when init already happened.
        partnerName = params.serverExtras.getInMobiPartnerName()
        synchronized(pending) {
            if (InMobiSdk.isSDKInitialized()) {
                logger.d("InMobi SDK already initialized")
                listener.onInitialized()
                return
            }

            // This must come before the started check: started stays true after resolution, so a
            // late caller that skipped this would be queued into a list nobody drains again.
            if (completed.get()) {
                logger.d("InMobi SDK init already resolved; replaying cached result")
                if (completedSuccess) {
                    listener.onInitialized()
                } else {
                    listener.onInitializationFailed(
                        completedError ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "InMobi init failed (no detail)",
                        )
                    )
                }
                return
            }

            if (!started.compareAndSet(false, true)) {
                logger.d("InMobi SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }

            // The first caller queues itself too, so resolve notifies it along with the others.
            pending.add(listener)
        }

        // Only the first caller reaches this point, and a missing id fails every queued listener
        // with an invalid-extras error.
        val accountId = params.serverExtras.getInMobiAccountId()
        if (accountId.isNullOrEmpty()) {
            logger.e("InMobi account ID is null or empty")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi account ID is null or empty",
                ),
            )
            return
        }

        val placementIds = params.serverExtras.getInMobiPlacementIds()
        logger.d("Initializing InMobi SDK with account id: $accountId")
        logger.d("Partner name (tp): ${partnerName ?: "nil"}")
        logger.d("Placement IDs: ${placementIds ?: "nil"}")

        val logLevel: InMobiSdk.LogLevel =
            if (params.testMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.ERROR
        try {
            InMobiSdk.setLogLevel(logLevel)
            InMobiSdk.init(
                params.context.applicationContext,
                accountId,
                null,
                object : SdkInitializationListener {
                    // A null error means success; a non-null one becomes an initialization error
                    // carrying its message.
                    override fun onInitializationComplete(error: Error?) {
                        if (error == null) {
                            logger.d("InMobi SDK v${InMobiSdk.getVersion()} initialized successfully")
                            resolve(success = true, error = null)
                        } else {
                            logger.e("InMobi SDK failed to initialize: ${error.message}")
                            resolve(
                                success = false,
                                error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                                    error.message,
                                ),
                            )
                        }
                    }
                },
            )
        } catch (t: Throwable) {
            logger.e("InMobi SDK init threw: ${t.message}")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    t.message,
                ),
            )
        }
    }

    /**
     * Stores the outcome and sets completed under the lock, then copies and clears pending. Every
     * queued listener is told exactly once, and later calls take the replay path. The callbacks
     * run after the lock is released.
     */
    private fun resolve(success: Boolean, error: CloudXError?) {
        val toNotify: List<CloudXAdapterInitListener>
        synchronized(pending) {
            completedSuccess = success
            completedError = error
            completed.set(true)
            toNotify = pending.toList()
            pending.clear()
        }
        for (listener in toNotify) {
            if (success) {
                listener.onInitialized()
            } else {
                listener.onInitializationFailed(
                    error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "InMobi init failed (no detail)",
                    )
                )
            }
        }
    }
}
