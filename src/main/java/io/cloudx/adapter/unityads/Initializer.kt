/*
 * Starts the Unity Ads SDK and reports the outcome to the caller's listener. Two atomic flags
 * shared by every call guard the work: initialized answers later calls with immediate success, and
 * initializing lets only one start run at a time, so a concurrent caller is failed at once rather
 * than queued. Once the game ID is validated, initialize seeds Unity's application context, builds
 * the configuration and calls UnityAds.initialize. The callback, or a thrown exception, clears the
 * in-progress flag and notifies the listener.
 */
package io.cloudx.adapter.unityads

import android.app.Application
import android.content.Context

import com.unity3d.ads.InitializationConfiguration
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.services.core.properties.ClientProperties

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.atomic.AtomicBoolean

internal object Initializer : CloudXAdapterInitializer() {

    /**
     * Set true only by a successful initialization callback and set false on both failure paths.
     * Once it is true, every later initialize call succeeds without touching Unity Ads.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Claimed by the compareAndSet below and released on every exit after the claim: an empty game
     * ID, either callback outcome, or an exception from UnityAds.initialize.
     */
    private val initializing = AtomicBoolean(false)

    private fun seedUnityApplicationContext(context: Context) {
        // A context that is already present is left as is, so this only fills in a missing value
        // and never replaces one.
        if (ClientProperties.getApplicationContext() != null) return

        // Seed Unity's ClientProperties with the application context when not yet set.
        val appCtx = context.applicationContext
        ClientProperties.setApplicationContext(appCtx)
        if (ClientProperties.getApplication() == null && appCtx is Application) {
            ClientProperties.setApplication(appCtx)
        }
    }

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val log = params.logger
        val serverExtras = params.serverExtras
        val testMode = params.testMode

        if (initialized.get()) {
            log.d("Unity Ads SDK already initialized")
            listener.onInitialized()
            return
        }

        // The check and the claim happen in one atomic step: of two racing callers, only the one
        // that sees false goes on.
        if (!initializing.compareAndSet(/* expect= */ false, /* newValue = */ true)) {
            log.d("Unity Ads SDK initialization already in progress")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(
                    "Unity Ads SDK initialization already in progress"
                )
            )
            return
        }

        val gameId = serverExtras.getUnityAdsGameId()
        if (gameId.isNullOrEmpty()) {
            initializing.set(false) // short-circuit: release the in-progress lock we just took
            log.e("Unity Ads game ID is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Unity Ads game ID is null or empty"
                )
            )
            return
        }

        log.d("Initializing Unity Ads SDK with game id: $gameId")

        val mediationInfo = MediationInfo("cloudx", params.sdkVersion, "4.21.0.2")
        val cfg = InitializationConfiguration.Builder(gameId)
            .withTestMode(testMode)
            .withMediationInfo(mediationInfo)
            .build()

        // A failure while seeding is only logged, so initialization still reaches the
        // UnityAds.initialize call below.
        try {
            seedUnityApplicationContext(params.context)
        } catch (t: Throwable) {
            log.e("Unity Ads context seed failed", t)
        }

        // Reset both guards before notifying the listener so a failed init can be retried later.
        try {
            // A null error in the callback means success; a non-null error's message becomes the
            // cause of the reported failure.
            UnityAds.initialize(cfg) { error ->
                if (error == null) {
                    log.d("Unity Ads SDK v${UnityAds.getVersion()} initialized successfully")
                    initialized.set(true)
                    initializing.set(false)
                    listener.onInitialized()
                } else {
                    val cause = error.message
                    log.e("Unity Ads SDK failed to initialize: $cause")
                    initialized.set(false)
                    initializing.set(false)
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(cause)
                    )
                }
            }
        } catch (t: Throwable) {
            // If the exception has no message, its class name is used instead. For example, a bare
            // IllegalStateException yields the cause "IllegalStateException".
            val cause = t.message ?: t.javaClass.simpleName
            log.e("Unity Ads SDK initialize threw: $cause")
            initialized.set(false)
            initializing.set(false)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(cause, t)
            )
        }
    }
}
