/*
 * Adapts a Mintegral splash handler to the CloudX app open adapter contract. load checks SDK
 * initialization, placement ID, ad unit ID and the adm bid token, then creates and stores a
 * handler and preloads the token on the main thread; the load listener reports success or failure.
 * show needs a completed load: it adds an overlay container to the activity on the main thread and
 * shows the splash in it, and the show listener forwards display, impression, click, hide and
 * failure. The volatile isDestroyed flag, set by destroy, makes queued main-thread blocks and
 * every non-empty listener callback return early.
 */
package io.cloudx.adapter.mintegral

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener

/**
 * Mintegral App Open ad adapter.
 *
 * Uses the Mintegral `MBSplashHandler` for both load and show.
 */
internal class MintegralAppOpenAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger,
    private val createSplashHandler: (Activity?, String, String) -> MBSplashHandler = { activity, placementId, unitId ->
        when (activity) {
            // load always passes a null activity, so the handler it creates comes from this
            // constructor without an activity.
            null -> MBSplashHandler(placementId, unitId)
            else -> MBSplashHandler(activity, placementId, unitId)
        }
    },
    // Adds a full-screen container to the activity to host the splash view; it is
    // removed again on dismiss, show failure or destroy().
    private val createOverlayContainer: (Activity) -> ViewGroup = { activity ->
        RelativeLayout(activity).also {
            // addContentView places the MATCH_PARENT container over the activity's existing
            // content.
            activity.addContentView(
                it,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }
) : CloudXAppOpenAdapter() {

    // Set only by load and cleared by destroy; show and isAdReady read it.
    private var preloadHandler: MBSplashHandler? = null
    // Assigned only after every load check passes, so show treats a null here as "not loaded".
    private var placementId: String? = null
    private var unitId: String? = null

    // Holds the overlay from the latest show; removeContainer nulls it, so removing it a second
    // time does nothing.
    private var container: ViewGroup? = null

    // Volatile because destroy may run on a different thread from the main-thread blocks and SDK
    // callbacks that read it.
    @Volatile
    private var isDestroyed = false

    // Used to post work to the main thread when called from another thread.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun removeContainer() {
        val view = container ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        container = null
    }

    private fun runOnMain(block: () -> Unit) {
        // Already on the main thread the block runs at once; otherwise it runs later, which is why
        // the posted blocks check isDestroyed again.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // Detaches the listeners and releases the handler.
    private fun teardown(handler: MBSplashHandler) {
        handler.setSplashLoadListener(null)
        handler.setSplashShowListener(null)
        handler.onDestroy()
    }

    override fun destroy() {
        logger.d("Destroying app open ad")
        // Set before cleanup, so blocks still queued and callbacks that arrive later return
        // without doing anything.
        isDestroyed = true
        removeContainer()
        preloadHandler?.let { teardown(it) }
        preloadHandler = null
        listener = null
    }

    override fun isAdReady(): Boolean {
        if (isDestroyed) return false
        // False if load never stored a handler, after destroy, or while the handler is not ready
        // for this adm token.
        return preloadHandler?.isReady(adm) == true
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // The checks run in order, and the first one that fails sends one onAdError and returns
        // with no handler created; for example placement "p1" with an empty unit ID gives
        // ADAPTER_INVALID_SERVER_EXTRAS with the ad unit message.
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized"))
            return
        }

        val mintegralPlacementId = serverExtras.getMintegralPlacementId()
        val mintegralAdUnitId = serverExtras.getMintegralAdUnitId()

        if (mintegralPlacementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty")
            )
            return
        }

        if (mintegralAdUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty")
            )
            return
        }

        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty")
            )
            return
        }

        // The IDs are stored before the preload so that show can pass placementId to its listener.
        placementId = mintegralPlacementId
        unitId = mintegralAdUnitId
        logger.d("Loading app open ad for Mintegral placement: $mintegralPlacementId, adUnit: $mintegralAdUnitId")

        val handler = createSplashHandler(null, mintegralPlacementId, mintegralAdUnitId)
        preloadHandler = handler
        // The load listener is attached before preLoadByToken is queued, so it is in place when
        // this request reports back.
        handler.setSplashLoadListener(SplashLoadListener(mintegralPlacementId))

        runOnMain {
            // Skip the preload if the adapter was destroyed while this block was queued.
            if (!isDestroyed) {
                handler.preLoadByToken(adm)
            }
        }
    }

    override fun show(params: CloudXAdapterShowParams) {
        val handler = preloadHandler
        val pid = placementId
        val uid = unitId
        // All four conditions must pass, and readiness is checked against the same adm token that
        // load preloaded.
        if (handler == null || pid == null || uid == null || !handler.isReady(adm)) {
            logger.w("App open ad is not loaded or ready to play")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("App open ad is not loaded or ready to play")
            )
            return
        }

        // The activity is captured here, and the posted block uses it even if it runs later.
        val activity = params.activity
        runOnMain {
            if (isDestroyed) return@runOnMain
            // Host the splash in a container added here and removed on dismiss, show failure or destroy().
            val parent = createOverlayContainer(activity).also { container = it }
            // The show listener is attached only at show time, just before handler.show.
            handler.setSplashShowListener(SplashShowListener(pid))
            logger.d("Showing app open ad for Mintegral")
            // The splash is drawn inside the new overlay container rather than directly into the
            // activity.
            handler.show(parent, adm)
        }
    }

    // placementId is used only in log messages; every callback returns early once the adapter is
    // destroyed.
    private inner class SplashLoadListener(private val placementId: String) : MBSplashLoadListener {
        override fun onLoadFailed(ids: MBridgeIds?, message: String?, requestId: Int) {
            if (isDestroyed) return
            logger.e("App open ad failed to load for Mintegral placement $placementId: $message")
            listener?.onAdError(message.toMintegralError())
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, requestId: Int) {
            if (isDestroyed) return
            // Read from the adapter's current handler, so it is null if no handler is stored.
            val creativeId = preloadHandler?.creativeIdWithUnitId
            logger.d("App open ad loaded for Mintegral placement: $placementId, creativeId: $creativeId")
            listener?.onAdLoaded(mintegralCreativeIdExtras(creativeId))
        }

        override fun isSupportZoomOut(ids: MBridgeIds?, isSupport: Boolean) {
            // No-op: splash zoom-out is not surfaced.
        }
    }

    private inner class SplashShowListener(private val placementId: String) : MBSplashShowListener {
        override fun onShowSuccessed(ids: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad displayed for Mintegral placement: $placementId")
            // A successful show reports both display and impression, one after the other.
            listener?.onAdDisplayed()
            listener?.onAdImpression()
        }

        override fun onShowFailed(ids: MBridgeIds?, message: String?) {
            if (isDestroyed) return
            logger.e("App open ad failed to show for Mintegral placement $placementId: $message")
            // Remove the container added in show so no blank view stays on screen.
            removeContainer()
            // A null message yields "[Mintegral] Ad display failed".
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "[Mintegral] ${message ?: "Ad display failed"}"
                )
            )
        }

        override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {
            // No-op: countdown is not surfaced.
        }

        override fun onZoomOutPlayStart(ids: MBridgeIds?) {
            // No-op: splash zoom-out is not surfaced.
        }

        override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
            // No-op: splash zoom-out is not surfaced.
        }

        override fun onDismiss(ids: MBridgeIds?, dismissType: Int) {
            if (isDestroyed) return
            logger.d("App open ad hidden for Mintegral placement: $placementId")
            // The splash is gone; release the container so no blank view lingers.
            removeContainer()
            // The container is removed before onAdHidden is sent, so the listener sees the
            // activity without the overlay.
            listener?.onAdHidden()
        }

        override fun onAdClicked(ids: MBridgeIds?) {
            if (isDestroyed) return
            logger.d("App open ad clicked for Mintegral placement: $placementId")
            listener?.onAdClicked()
        }
    }
}
