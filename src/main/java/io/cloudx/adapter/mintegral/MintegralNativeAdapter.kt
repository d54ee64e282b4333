/*
 * Loads a single Mintegral bidding native ad from a bid token and hands a finished ad object to
 * the CloudX listener. load checks SDK state and server extras, creates an MBBidNativeHandler,
 * records it under stateLock, attaches a NativeListener and starts bidLoad. When a campaign
 * arrives, its icon is fetched on a single-thread executor, then the media view, ad choice and ad
 * wrapper are built on the main thread and published only if the load is still current. destroy
 * sets isDestroyed under the same lock, drops the listener, stops the executor and tears down
 * views and handler on the main thread.
 */
package io.cloudx.adapter.mintegral

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnMBMediaViewListener
import com.mbridge.msdk.widget.MBAdChoice
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * The factory parameters default to the real Mintegral classes and fetchIconDrawable, so supplying
 * other lambdas changes how handlers, views and icons are made. The executor belongs to this
 * adapter and is shut down in destroy, so icon fetches can only start before that.
 */
internal class MintegralNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val createHandler: (Map<String, Any>, Context) -> MBBidNativeHandler = { props, ctx ->
        MBBidNativeHandler(props, ctx)
    },
    private val createMediaView: (Context, Campaign) -> MBMediaView = { ctx, _ ->
        MBMediaView(ctx)
    },
    private val createAdChoice: (Context, Campaign) -> MBAdChoice = { ctx, _ ->
        MBAdChoice(ctx)
    },
    private val fetchIcon: (String?, Int) -> Drawable? = { iconUrl, timeoutMillis ->
        fetchIconDrawable(context, logger, iconUrl, timeoutMillis)
    },
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor(),
) : CloudXNativeAdAdapter() {

    // Volatile because destroy clears it from any thread while callbacks read it; every use goes
    // through ?., so callbacks arriving after destroy reach nobody.
    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = listener

    // Set to true only in destroy and never reset; it is written under stateLock but also read
    // without the lock as a fast check, hence volatile.
    @Volatile
    private var isDestroyed = false

    // The ad last handed to the listener; it is assigned only under stateLock while not destroyed,
    // so destroy either takes it and cleans it up or the publisher sees isDestroyed and cleans up
    // itself.
    @Volatile
    private var loadedAd: MintegralCloudXNativeAd? = null

    // Handler of the current load; callbacks compare their captured handler to it by identity to
    // drop results from a handler that was replaced or released.
    @Volatile
    private var nativeHandler: MBBidNativeHandler? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    // Guards each check of isDestroyed together with the following write of nativeHandler or
    // loadedAd, so destroy cannot slip in between the check and the assignment.
    private val stateLock = Any()

    // Each failed precondition (SDK initialised, placement ID, ad unit ID, non-empty adm, in that
    // order) reports exactly one onAdError and stops; a destroyed adapter only logs and reports
    // nothing.
    override fun load(params: CloudXAdapterLoadParams) {
        if (isDestroyed) {
            logger.w("Native ad load skipped because adapter was destroyed")
            return
        }
        if (!isMintegralSdkInitialized()) {
            logger.e("Mintegral SDK not initialized")
            listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Mintegral SDK not initialized"))
            return
        }

        val placementId = serverExtras.getMintegralPlacementId()
        val adUnitId = serverExtras.getMintegralAdUnitId()
        if (placementId.isNullOrEmpty()) {
            logger.e("Mintegral placement ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral placement ID is null or empty"))
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            logger.e("Mintegral ad unit ID is null or empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral ad unit ID is null or empty"))
            return
        }
        if (adm.isEmpty()) {
            logger.e("Mintegral bid token (adm) is empty")
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Mintegral bid token (adm) is empty"))
            return
        }

        logger.d("Loading native ad for Mintegral placement: $placementId, adUnit: $adUnitId")
        // With the default of 10 seconds this gives 10 * 1000 = 10000 ms, passed to fetchIcon as
        // an Int.
        val imageTaskTimeoutSeconds = serverExtras.getInt(KEY_IMAGE_TASK_TIMEOUT_SECONDS, DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS)
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(imageTaskTimeoutSeconds.toLong()).toInt()
        // Requests one ad with video allowed; the !! makes a null property map from
        // getNativeProperties throw here instead of reaching the handler.
        val handler = createHandler(
            MBBidNativeHandler.getNativeProperties(placementId, adUnitId)!!.apply {
                put("ad_num", 1)
                put("videoSupport", true)
            },
            context
        )
        // The adapter may have been destroyed while the handler was being created.
        val registered = synchronized(stateLock) {
            if (isDestroyed) {
                false
            } else {
                nativeHandler = handler
                true
            }
        }
        // When destroy won the race, this handler was never stored where destroy could find it, so
        // it is released here on the main thread.
        if (!registered) {
            logger.w("Native ad load skipped because adapter was destroyed")
            runOnMain {
                handler.bidRelease()
            }
            return
        }

        // The listener is attached before bidLoad so no load callback can arrive without a
        // receiver.
        handler.setAdListener(createAdListener(handler, placementId, imageTaskTimeoutMillis))
        handler.bidLoad(adm)
    }

    override fun destroy() {
        logger.d("Destroying native ad for Mintegral placement: ${serverExtras.getMintegralPlacementId()}")
        // Both references are taken and cleared inside the lock, matching the check-and-set in
        // load and onAdLoaded.
        val (ad, handler) = synchronized(stateLock) {
            isDestroyed = true
            val localAd = loadedAd
            loadedAd = null
            val localHandler = nativeHandler
            nativeHandler = null
            localAd to localHandler
        }
        // Cleared after the lock so any callback still running from now on finds no listener to
        // notify.
        listener = null
        // shutdownNow interrupts a pending icon fetch; any later execute throws
        // RejectedExecutionException, which onAdLoaded catches.
        imageExecutor.shutdownNow()
        // The icon is cleared on the calling thread, while view and handler teardown is deferred
        // to the main thread.
        ad?.clearIcon()
        runOnMain {
            ad?.unregister()
            ad?.destroyViews()
            handler?.bidRelease()
            handler?.setAdListener(null)
        }
    }

    // Runs the block inline on the main thread; from any other thread it is posted and runs after
    // the caller has returned.
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    private fun createAdListener(
        handler: MBBidNativeHandler,
        placementId: String,
        imageTaskTimeoutMillis: Int,
    ): NativeListener.NativeAdListener {
        return object : NativeListener.NativeAdListener {
            override fun onLoggingImpression(adSourceType: Int) {
                logger.d("Native ad impression for Mintegral placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onAdClick(campaign: Campaign?) {
                logger.d("Native ad clicked for Mintegral placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdFramesLoaded(frames: List<Frame>?) {
                logger.d("Native ad frames loaded for Mintegral placement: $placementId")
            }

            override fun onAdLoaded(campaigns: List<Campaign>?, template: Int) {
                // Ignores results after destroy or from a handler that is no longer the current
                // one.
                if (isDestroyed || nativeHandler !== handler) {
                    logger.w("Native ad load callback ignored for stale Mintegral placement: $placementId")
                    return
                }
                // Only the first campaign is used; a null or empty list is reported as no fill.
                val campaign = campaigns?.firstOrNull()
                if (campaign == null) {
                    logger.e("Native ad loaded with no campaigns for Mintegral placement: $placementId")
                    listener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Mintegral returned no native campaigns"))
                    return
                }
                // Compared with true, so an absent or non-Boolean extra skips the app-name
                // requirement.
                if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true &&
                    campaign.appName.isNullOrEmpty()
                ) {
                    logger.e("Native ad response is missing required assets")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS
                            .toCloudXError("Native ad response is missing required assets")
                    )
                    return
                }

                logger.d("Native ad loaded for Mintegral placement: $placementId")

                try {
                    // The icon is fetched off the main thread; the single-thread executor runs at
                    // most one fetch at a time.
                    imageExecutor.execute {
                        val icon = fetchIcon(campaign.iconUrl, imageTaskTimeoutMillis)
                        mainHandler.post {
                            // Skip building views if the load became stale while the icon was fetched.
                            if (isDestroyed || nativeHandler !== handler || listener == null) return@post
                            // A nudger exists only for video campaigns (videoLength > 0) and is
                            // handed to the media view listener so onVideoStart can reach it.
                            val mediaViewLayoutNudger: MintegralMediaViewLayoutNudger?
                            val mediaView = createMediaView(context, campaign).apply {
                                setNativeAd(campaign)
                                // Full screen is turned off only when the extra is exactly Boolean
                                // true; otherwise the media view default stands.
                                if (localExtras[KEY_VIDEO_FULLSCREEN_DISABLED] == true) {
                                    setIsAllowFullScreen(false)
                                }
                                mediaViewLayoutNudger = if (campaign.videoLength > 0) {
                                    MintegralMediaViewLayoutNudger(this, logger)
                                } else {
                                    null
                                }
                                setOnMediaViewListener(createMediaViewListener(placementId, mediaViewLayoutNudger))
                            }
                            mediaViewLayoutNudger?.start()
                            val adChoice = createAdChoice(context, campaign).apply {
                                setCampaign(campaign)
                            }
                            // isCurrentAd lets the ad check later whether its handler is still the
                            // adapter's current one.
                            val ad = MintegralCloudXNativeAd(
                                handler = handler,
                                campaign = campaign,
                                mbMediaView = mediaView,
                                mbAdChoice = adChoice,
                                iconDrawable = icon,
                                logger = logger,
                                isCurrentAd = { nativeHandler === handler },
                                layoutNudger = mediaViewLayoutNudger,
                            )
                            // Checked again under the lock because destroy may have run after the
                            // unlocked check at the top of this block.
                            val isActive = synchronized(stateLock) {
                                if (isDestroyed) {
                                    false
                                } else {
                                    loadedAd = ad
                                    true
                                }
                            }
                            // destroy did not see this ad, so the views built here are torn down
                            // by this block instead.
                            if (!isActive) {
                                ad.destroyViews()
                                return@post
                            }
                            listener?.onNativeAdLoaded(
                                ad,
                                mintegralCreativeIdExtras(handler.creativeIdWithUnitId)
                            )
                        }
                    }
                } catch (_: RejectedExecutionException) {
                        // Reached when destroy shut the executor down before this task could be
                        // queued; the load then ends without a callback.
                        logger.w("Native ad icon fetch skipped because adapter was destroyed")
                }
            }

            override fun onAdLoadError(message: String?) {
                logger.e("Native ad failed to load for Mintegral placement $placementId: $message")
                // The message, possibly null, is turned into a CloudX error by toMintegralError.
                listener?.onAdError(message.toMintegralError())
            }
        }
    }

    // Most callbacks only log; a video click is forwarded as an ad click and video start is passed
    // to the nudger when one exists.
    private fun createMediaViewListener(
        placementId: String?,
        layoutNudger: MintegralMediaViewLayoutNudger?,
    ): OnMBMediaViewListener {
        return object : OnMBMediaViewListener {
            override fun onEnterFullscreen() {
                logger.d("Media view entered fullscreen for Mintegral placement: $placementId")
            }

            override fun onExitFullscreen() {
                logger.d("Media view exited fullscreen for Mintegral placement: $placementId")
            }

            override fun onStartRedirection(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection started for Mintegral placement: $placementId")
            }

            override fun onFinishRedirection(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection finished for Mintegral placement: $placementId")
            }

            override fun onRedirectionFailed(campaign: Campaign?, url: String?) {
                logger.d("Media view redirection failed for Mintegral placement: $placementId")
            }

            override fun onVideoAdClicked(campaign: Campaign?) {
                logger.d("Media view video clicked for Mintegral placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onVideoStart() {
                logger.d("Media view video started for Mintegral placement: $placementId")
                layoutNudger?.onVideoStarted()
            }
        }
    }

    companion object {
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        private const val KEY_VIDEO_FULLSCREEN_DISABLED = "video_disable_fullscreen"

        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }
                .getOrNull()
                ?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }

        /**
         * Returns null for a null or blank URL, a non-http(s) scheme, a null bitmap from
         * NativeIconLoader, or any exception; otherwise wraps the bitmap using the application
         * context's resources.
         */
        internal fun fetchIconDrawable(
            context: Context,
            logger: CloudXLogger,
            iconUrl: String?,
            timeoutMillis: Int,
        ): Drawable? {
            if (iconUrl.isNullOrBlank()) {
                logger.d("Native ad icon URL is null or blank")
                return null
            }
            if (!isSupportedIconUrl(iconUrl)) {
                logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
                return null
            }
            return try {
                NativeIconLoader.load(URL(iconUrl), timeoutMillis)
                    ?.let { bitmap -> BitmapDrawable(context.applicationContext.resources, bitmap) }
            } catch (e: Exception) {
                logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
                null
            }
        }
    }
}
