package io.cloudx.adapter.digitalturbine

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single-shot Digital Turbine SDK initializer. The first [initialize] caller runs Digital Turbine's
 * [InneractiveAdManager.initialize]; concurrent callers queue until that completes. Once the init is resolved,
 * subsequent calls fire their callback synchronously with the cached outcome.
 */
@Suppress("InternalInneractiveUse")
internal object Initializer : CloudXAdapterInitializer() {

    private val started = AtomicBoolean(false) // becomes true once the first initialize() call begins actual SDK init
    private val completed = AtomicBoolean(false) // becomes true once we've resolved (success or failure) — caches result
    private val pending = mutableListOf<CloudXAdapterInitListener>() // queues concurrent callers while completed == false

    // Cached initialize() outcome.
    @Volatile
    private var completedSuccess = false

    @Volatile
    private var completedError: CloudXError? = null

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val extras = params.serverExtras

        // Fast path: Digital Turbine completed init earlier; replay cached outcome synchronously to this caller.
        synchronized(pending) {
            if (completed.get()) {
                logger.d("Digital Turbine SDK init already resolved; replaying cached result")
                // completedSuccess and completedError are written under this same lock before
                // completed is set, so the replay sees the final outcome.
                if (completedSuccess) {
                    listener.onInitialized()
                } else {
                    listener.onInitializationFailed(
                        completedError ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "Digital Turbine init failed (no detail)"
                        )
                    )
                }
                return
            }

            // Race-loser: Digital Turbine's init is in flight from another call; join the queue for its callback.
            if (!started.compareAndSet(false, true)) {
                logger.d("Digital Turbine SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }

            // The starting caller queues itself too, so resolve() notifies it like every other
            // waiter. Without this it would never be called back.
            pending.add(listener)
        }

        // This check runs after started is set. A missing app ID is therefore resolved and cached
        // as a failure for every queued and later caller, and nothing ever retries.
        val appId = extras.getDigitalTurbineAppId()
        if (appId.isNullOrEmpty()) {
            logger.e("Digital Turbine app ID is null or empty")
            return resolve(
                false, CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Digital Turbine app ID is null or empty"
                )
            )
        }

        // Set before initialize(). The version string must match adapterVersion in
        // MetadataProvider.
        InneractiveAdManager.setMediationName(mediationIdentifier)
        InneractiveAdManager.setMediationVersion("8.5.0.0")

        logger.d("Initializing Digital Turbine Marketplace SDK with app id: $appId")
        // Any status other than SUCCESSFULLY is cached as a permanent failure. resolve() takes the
        // lock, so the SDK may call back on any thread.
        InneractiveAdManager.initialize(context.applicationContext, appId) { status ->
            if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
                logger.d("Digital Turbine SDK initialized")
                resolve(true, null)
            } else {
                logger.e("Digital Turbine SDK failed to initialize: $status")
                resolve(
                    success = false, error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Digital Turbine init status=$status"
                    )
                )
            }
        }
    }

    // Caches the initialize() outcome, then dispatches to every caller that was waiting on the in-flight init.
    private fun resolve(success: Boolean, error: CloudXError?) {
        // Listeners are copied and cleared under the lock but invoked after it is released, so
        // slow callbacks don't block other initialize() callers.
        val queued: List<CloudXAdapterInitListener>
        synchronized(pending) {
            completedSuccess = success
            completedError = error
            completed.set(true)
            queued = pending.toList()
            pending.clear()
        }
        for (listener in queued) {
            if (success) {
                listener.onInitialized()
            } else {
                listener.onInitializationFailed(
                    error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Digital Turbine init failed (no detail)"
                    )
                )
            }
        }
    }
}
