package io.cloudx.adapter.bigo

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicBoolean
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig

/**
 * Initializes the Bigo Ads SDK at adapter-init time.
 *
 *  - [CloudXAdapterInitListener.onInitialized] is fired from the SDK init-complete callback,
 *    or immediately if the SDK is already initialized in this process.
 *  - Concurrent calls queue their listeners and resolve together on the single SDK callback.
 *  - Failures propagate via [CloudXAdapterInitListener.onInitializationFailed].
 */
internal object Initializer : CloudXAdapterInitializer() {

    // Set by a successful init, or when the SDK already reports itself initialized.
    internal val initialized = AtomicBoolean(false)

    // Whether SDK initialization has been requested in this process and has not failed.
    private val started = AtomicBoolean(false)
    /**
     * Set only on success and, unlike started, never cleared. Once true, every later initialize
     * call returns at once.
     */
    private val completed = AtomicBoolean(false)

    // Listeners waiting for the in-flight init to resolve.
    private val pending = mutableListOf<CloudXAdapterInitListener>()

    // Builds the SDK init-complete callback; success is confirmed by asking the SDK.
    private fun createInitListener(logger: CloudXLogger): BigoAdSdk.InitListener = BigoAdSdk.InitListener {
        // Success is decided by asking the SDK, not by the callback having fired.
        if (bigoSdkReportsInitialized(logger)) {
            logger.d("Bigo Ads SDK v6.1.0 initialized successfully")
            resolve(null)
        } else {
            logger.e("Bigo Ads SDK reported init completion but is not initialized")
            resolve(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Bigo Ads SDK reported init completion but is not initialized",
                ),
            )
        }
    }

    private fun resolve(error: CloudXError?) {
        // The flags change and the list drains under the same lock that initialize takes. A caller
        // therefore either lands in pending before the drain or sees the updated flags, and no
        // listener is left waiting.
        val drained = synchronized(pending) {
            if (error == null) {
                initialized.set(true)
                completed.set(true)
            } else {
                // Failed init: clear the in-flight marker so a later call can retry.
                started.set(false)
            }
            pending.toList().also { pending.clear() }
        }
        // Listeners run outside the lock, so their code never holds up other initialize calls.
        drained.forEach { listener ->
            if (error == null) listener.onInitialized() else listener.onInitializationFailed(error)
        }
    }

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger

        synchronized(pending) {
            // The SDK check also covers an SDK initialized outside this adapter. That case still
            // sets initialized so isBigoSdkInitialized agrees.
            if (completed.get() || bigoSdkReportsInitialized(logger)) {
                logger.d("Bigo Ads SDK already initialized")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            // Only one caller can flip started from false to true. Every other caller queues until
            // resolve.
            if (!started.compareAndSet(false, true)) {
                logger.d("Bigo Ads SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }
            // We won the gate, we do the initialization.
            pending.add(listener)
        }

        val appID = params.serverExtras.getBigoAppId()
        // The failure goes to every queued listener and clears started, so a later call with a
        // valid appID can retry.
        if (appID.isNullOrEmpty()) {
            logger.e("Bigo Ads appId is null or empty")
            resolve(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bigo Ads appId is null or empty",
                ),
            )
            return
        }

        val adConfig = AdConfig.Builder()
            .setAppId(appID)
            .setDebug(params.testMode)
            .build()

        logger.d("Initializing Bigo Ads SDK v6.1.0 with appId: $appID, testMode: ${params.testMode}")

        try {
            // Only one init call is in flight at a time; later calls queue on `started`.
            BigoAdSdk.initialize(params.context.applicationContext, adConfig, createInitListener(logger))
        } catch (t: Throwable) {
            // A synchronous throw would otherwise leave every queued listener unresolved.
            logger.e("Bigo Ads SDK init threw", t)
            resolve(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    t.message ?: "Bigo Ads SDK init threw",
                    t,
                ),
            )
        }
    }
}
