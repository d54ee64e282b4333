/*
 * Starts the Moloco SDK for CloudX and reports the outcome to the CloudX init listener. If the SDK
 * is already initialized, it reports success at once, and a missing app key fails before any SDK
 * call. When server extras give a metrics backlog row limit, the backlog is first pruned on a
 * single daemon thread, and Moloco.initialize is then posted to the main thread. Otherwise
 * initialize is called directly on the caller's thread. backgroundRunner, mainPoster and pruner
 * are hooks that decide where those steps run and how pruning is done.
 */
package io.cloudx.adapter.moloco

import android.os.Handler
import android.os.Looper
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoInitStatus
import com.moloco.sdk.publisher.MolocoInitializationListener
import com.moloco.sdk.publisher.init.MolocoInitParams
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.Executors

internal object Initializer : CloudXAdapterInitializer() {
    /**
     * Created lazily, so the thread exists only once a prune is requested. Its single thread runs
     * prunes one after another.
     */
    private val backgroundExecutor by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "cloudx-moloco-pruner").apply {
                // As a daemon thread, a slow or pending prune does not keep the process's JVM
                // alive.
                isDaemon = true
            }
        }
    }

    // Internal and mutable so the runners and the pruner can be substituted.
    internal var backgroundRunner: (Runnable) -> Unit = { backgroundExecutor.execute(it) }
    /**
     * Runs inline when already on the main looper and otherwise posts to it. A new Handler is
     * built on each call.
     */
    internal var mainPoster: (Runnable) -> Unit = { runnable ->
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }
    internal var pruner: MolocoMetricsBacklogPruner = MolocoMetricsBacklogPruner

    override fun initialize(params: CloudXAdapterInitParams) {
        val listener = params.listener
        val logger = params.logger
        val context = params.context
        val serverExtras = params.serverExtras

        // This early exit reports success without reading server extras, so an invalid app key
        // goes unnoticed when the SDK is already up.
        if (Moloco.isInitialized()) {
            logger.d("Moloco SDK already initialized")
            listener.onInitialized()
            return
        }

        val appKey = serverExtras.getMolocoAppKey()
        // Covers both a missing key and an empty one. The listener gets an invalid-server-extras
        // error, and no SDK call is made.
        if (appKey.isNullOrEmpty()) {
            logger.e("Moloco app key is null or empty")
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Moloco app key is null or empty"
                )
            )
            return
        }

        logger.d("Initializing Moloco SDK")

        val appContext = context.applicationContext
        val molocoMediationInfo = getMolocoMediationInfo()
        val molocoInitParams = MolocoInitParams(
            appContext,
            appKey,
            molocoMediationInfo,
        )

        // Shared by both init paths. Any status other than SUCCESS becomes an initialization error
        // carrying the SDK's description.
        val molocoInitializationListener = object : MolocoInitializationListener {
            override fun onMolocoInitializationStatus(initStatus: MolocoInitStatus) {
                if (initStatus.initialization == Initialization.SUCCESS) {
                    logger.d("Moloco SDK initialized successfully")
                    listener.onInitialized()
                } else {
                    val msg = "Moloco SDK failed to initialize: ${initStatus.description}"
                    logger.e(msg)
                    listener.onInitializationFailed(
                        CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(msg)
                    )
                }
            }
        }

        val maxRowsOrNull = serverExtras.getMolocoMetricsBacklogMaxRows()
        // A null limit means pruning is off, so Moloco starts right away on whatever thread called
        // initialize.
        if (maxRowsOrNull == null) {
            logger.d("Moloco metrics backlog prune disabled")
            Moloco.initialize(molocoInitParams, molocoInitializationListener)
            return
        }

        // Prune the metrics backlog in the background, then initialize Moloco on the main thread.
        // The finally block posts Moloco.initialize even if pruning throws.
        backgroundRunner(Runnable {
            try {
                // The inner try turns prune problems into warnings so they never stop
                // initialization. The outer try exists only for its finally.
                try {
                    // Failed is a returned result that can follow partial deletion. It is separate
                    // from an exception thrown out of prune, which the catch below handles.
                    when (val pruneResult = pruner.prune(context = context.applicationContext, maxRows = maxRowsOrNull)) {
                        is PruneResult.Pruned -> logger.i(
                            "Pruned Moloco metrics backlog: " +
                                "rowsBefore=${pruneResult.rowsBefore}, " +
                                "rowsDeleted=${pruneResult.rowsDeleted}, " +
                                "durationMs=${pruneResult.durationMs}, " +
                                "molocoVersion=${pruneResult.molocoVersion}"
                        )
                        is PruneResult.NotNeeded -> logger.d(
                            "Moloco metrics backlog prune not needed: rowCount=${pruneResult.rowCount}"
                        )
                        is PruneResult.Skipped -> logger.d(
                            "Moloco metrics backlog prune skipped: ${pruneResult.reason}"
                        )
                        is PruneResult.Failed -> logger.w(
                            "Moloco metrics backlog prune failed after deleting " +
                                "${pruneResult.rowsDeleted} rows: ${pruneResult.error.message}",
                            pruneResult.error
                        )
                    }
                } catch (e: Exception) {
                    logger.w(
                        "Moloco metrics backlog prune threw an unexpected exception: ${e.message}",
                        e
                    )
                }
            } finally {
                // Because this sits in finally, even a Throwable that is not an Exception still
                // posts initialization before it propagates.
                mainPoster(Runnable {
                    initializeMoloco(molocoInitParams, molocoInitializationListener, logger, listener)
                })
            }
        })
    }

    // Reports a failure to the listener if Moloco.initialize throws.
    private fun initializeMoloco(
        params: MolocoInitParams,
        molocoListener: MolocoInitializationListener,
        logger: CloudXLogger,
        listener: CloudXAdapterInitListener,
    ) {
        try {
            // Without this catch, a throw here would escape the posted runnable on the main
            // thread, and the CloudX listener would never be told.
            Moloco.initialize(params, molocoListener)
        } catch (e: Exception) {
            val msg = "Moloco.initialize threw an exception: ${e.message}"
            logger.e(msg, e)
            listener.onInitializationFailed(
                CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR.toCloudXError(msg)
            )
        }
    }
}
