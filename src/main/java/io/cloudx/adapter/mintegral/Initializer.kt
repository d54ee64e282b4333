package io.cloudx.adapter.mintegral

import android.content.Context

import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import com.mbridge.msdk.system.MBridgeSDKImpl

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Initializes the Mintegral SDK once and hands the result to every listener.
 *
 * Listeners that arrive while init is in flight are queued in [pending]; once init has
 * resolved, later callers get the cached result replayed. If [MintegralForeignInitProbe]
 * reports that another init of the SDK is already running, CloudX does not call `init`
 * itself but waits up to [awaitCapMs] for that init to settle. After CloudX's own `init`
 * call, a backstop coroutine on [probeScope] watches the SDK status in case the callback
 * does not arrive.
 */
object Initializer : CloudXAdapterInitializer() {

    internal val initialized = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    internal val completed = AtomicBoolean(false)
    private val pending = mutableListOf<CloudXAdapterInitListener>()
    @Volatile
    private var completedSuccess = false
    @Volatile
    private var completedError: CloudXError? = null

    /** Detects an init of the Mintegral SDK started by someone else; replaceable in tests. */
    internal var foreignInitProbe: MintegralForeignInitProbe = DefaultMintegralForeignInitProbe()

    /** Longest time to wait for an in-flight init to settle. */
    internal var awaitCapMs: Long = 10_000L

    /** Interval between checks of the SDK status while waiting. */
    internal var pollIntervalMs: Long = 100L

    /**
     * Scope for the foreign-init poll and the backstop coroutine. Defaults to
     * [Dispatchers.IO]; tests can replace it.
     */
    internal var probeScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO)

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context

        // The checks and the enqueue share the lock used by resolve, so a listener can never be
        // queued after resolve has already taken and cleared the pending list.
        synchronized(pending) {
            // A COMPLETED SDK status wins even if CloudX never called init. This path does not set
            // completed, so later callers check the status again.
            if (mbridgeStatusCompleted()) {
                logger.d("Mintegral SDK already initialized (status COMPLETED)")
                initialized.set(true)
                listener.onInitialized()
                return
            }
            // Once resolved, the outcome is fixed. A failure from bad server extras is replayed to
            // every later caller, even if they pass valid extras.
            if (completed.get()) {
                logger.d("Mintegral SDK init already resolved; replaying cached result")
                replay(listener)
                return
            }
            // Only the first caller gets past this point. Everyone else waits in pending for
            // resolve.
            if (!started.compareAndSet(false, true)) {
                logger.d("Mintegral SDK init in flight; queueing listener")
                pending.add(listener)
                return
            }
            // The starting caller queues itself too, so resolve notifies it together with the
            // others.
            pending.add(listener)
        }

        val serverExtras = params.serverExtras
        val mintegralAppId = serverExtras.getMintegralAppId()
        val mintegralAppKey = serverExtras.getMintegralAppKey()
        val testMode = params.testMode

        if (mintegralAppId.isNullOrEmpty()) {
            logger.e("Mintegral appId is null or empty")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral appId is null or empty",
                ),
            )
            return
        }
        if (mintegralAppKey.isNullOrEmpty()) {
            logger.e("Mintegral appKey is null or empty")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Mintegral appKey is null or empty",
                ),
            )
            return
        }

        // Test mode turns on the Mintegral SDK's debug flag.
        MBridgeConstans.DEBUG = testMode
        setChannelCode(logger)

        val mBridgeSDK: MBridgeSDKImpl = MBridgeSDKFactory.getMBridgeSDK()
        logger.d("Initializing Mintegral SDK v17.1.91 with appId: $mintegralAppId, testMode: $testMode")

        val configurationMap =
            mBridgeSDK.getMBConfigurationMap(mintegralAppId, mintegralAppKey)

        // Foreign-init gate: ask the probe whether another init of the SDK is already in
        // flight. If so, wait for that init to settle (or the cap to fire).
        val foreignInFlight = runCatching { foreignInitProbe.isInitInFlight(mBridgeSDK) }
            .onFailure { err ->
                logger.w("Foreign-init probe threw: ${err.message}; falling through to direct init")
            }
            .getOrNull()

        // A probe that threw gives null, which counts as no foreign init and falls through to
        // CloudX's own init.
        if (foreignInFlight == true) {
            logger.i("CloudX detected a foreign Mintegral init in flight; yielding and polling for it to settle")
            pollForeignInitAndResolve(mBridgeSDK, logger)
            return
        }

        // No foreign init detected (or the probe failed): run our own init.
        callSdkInit(
            sdk = mBridgeSDK,
            configMap = configurationMap,
            appContext = context.applicationContext,
            logger = logger,
        )
    }

    /**
     * Foreign-init path. Waits up to [awaitCapMs] for the SDK status to settle, then
     * resolves success if the status is `COMPLETED` or the probe reports the SDK as
     * inited, and failure otherwise (including on timeout).
     */
    private fun pollForeignInitAndResolve(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            // withTimeoutOrNull gives true only once the status reads COMPLETED, and null when the
            // cap fires. With the defaults that is about 10_000 / 100 = 100 checks.
            val settled: Boolean? = withTimeoutOrNull(awaitCapMs) {
                while (true) {
                    // A status check that throws counts as not completed, so polling continues.
                    val completedSDK = runCatching { mbridgeStatusCompleted(sdk) }.getOrDefault(false)
                    if (completedSDK) return@withTimeoutOrNull true
                    delay(pollIntervalMs)
                }
                // The loop only leaves by returning true. This value exists only to satisfy the
                // block's type.
                @Suppress("UNREACHABLE_CODE")
                false
            }

            if (settled == true) {
                // Failure is reported only when neither the SDK status nor the probe reports the
                // SDK as inited.
                if (!mbridgeStatusCompleted(sdk) && foreignInitProbe.isSdkInited(sdk) != true) {
                    logger.e("Foreign Mintegral init settled without success")
                    resolve(
                        success = false,
                        error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                            "Mintegral SDK init settled by a foreign mediator without success",
                        ),
                    )
                } else {
                    logger.i("Foreign Mintegral init settled successfully; CloudX resolving success")
                    initialized.set(true)
                    resolve(success = true, error = null)
                }
            } else {
                logger.e("CloudX yielded to a foreign Mintegral init but it did not settle within ${awaitCapMs}ms")
                resolve(
                    success = false,
                    error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Mintegral SDK init by a foreign mediator did not settle within ${awaitCapMs}ms",
                    ),
                )
            }
        }
    }

    private fun callSdkInit(
        sdk: MBridgeSDK,
        configMap: Map<String, String>,
        appContext: Context,
        logger: CloudXLogger,
    ) {
        val initListener = object : SDKInitStatusListener {
            override fun onInitSuccess() {
                logger.d("Mintegral SDK v17.1.91 initialized successfully")
                initialized.set(true)
                resolve(success = true, error = null)
            }

            override fun onInitFail(errorMessage: String?) {
                val msg = errorMessage ?: "Unknown initialization error"
                logger.e("Mintegral SDK failed to initialize: $msg")
                resolve(
                    success = false,
                    error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(msg),
                )
            }
        }
        try {
            // The SDK may call the listener before or after init returns. Either order is fine,
            // because resolve acts only on its first call.
            sdk.init(configMap, appContext, initListener)
        } catch (t: Throwable) {
            logger.e("Mintegral SDK init threw: ${t.message}")
            resolve(
                success = false,
                error = CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(t.message),
            )
        }
        // The backstop is armed only while the result is still open, for example when no callback
        // has fired yet.
        if (!completed.get()) {
            armReverseRaceBackstop(sdk, logger)
        }
    }

    /**
     * Backstop for CloudX's own init: while the result is still open, polls the SDK
     * status for up to [awaitCapMs] and resolves success once it reports `COMPLETED`.
     */
    private fun armReverseRaceBackstop(sdk: MBridgeSDK, logger: CloudXLogger) {
        probeScope.launch {
            val settled: Boolean? = withTimeoutOrNull(awaitCapMs) {
                // The loop ends early once the callback resolves, which yields false and leaves
                // the result alone.
                while (!completed.get()) {
                    val completedSDK = runCatching { mbridgeStatusCompleted(sdk) }.getOrDefault(false)
                    if (completedSDK) return@withTimeoutOrNull true
                    delay(pollIntervalMs)
                }
                false
            }
            // The backstop only ever resolves success. On timeout, the result stays open for a
            // late callback.
            if (settled == true && !completed.get()) {
                initialized.set(true)
                resolve(success = true, error = null)
            }
        }
    }

    private fun replay(listener: CloudXAdapterInitListener) {
        // replay runs under the same lock as resolve, so it reads the fields written together with
        // completed.
        if (completedSuccess) {
            listener.onInitialized()
        } else {
            listener.onInitializationFailed(
                completedError
                    ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Mintegral init failed (no detail)",
                    ),
            )
        }
    }

    internal fun resolve(success: Boolean, error: CloudXError?) {
        val toFire = synchronized(pending) {
            // The first resolver wins. Later calls return without changing the cached result or
            // notifying anyone.
            if (!completed.compareAndSet(false, true)) return
            completedSuccess = success
            completedError = error
            // Listeners are copied and notified outside the lock, so their callbacks do not block
            // other initialize calls.
            val snapshot = pending.toList()
            pending.clear()
            snapshot
        }
        for (listener in toFire) {
            if (success) {
                listener.onInitialized()
            } else {
                listener.onInitializationFailed(
                    error ?: CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                        "Mintegral init failed (no detail)",
                    ),
                )
            }
        }
    }

    /**
     * This is a reflective call into the SDK. Any failure, such as a missing class or method, is
     * only logged, and init continues.
     */
    private fun setChannelCode(logger: CloudXLogger) {
        try {
            val c = Class.forName("com.mbridge.msdk.foundation.same.net.Aa")
            val m = c.getDeclaredMethod("b", String::class.java)
            m.isAccessible = true
            m.invoke(null, "Y+H6DFttYrPQYcIAicKwJQKQYrN=")
            logger.d("Channel code set successfully")
        } catch (t: Throwable) {
            logger.w("Failed to set channel code: ${t.message}")
        }
    }
}
