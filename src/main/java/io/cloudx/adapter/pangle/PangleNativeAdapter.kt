/*
 * Loads a Pangle native ad from the bid markup and hands it to the CloudX listener once its icon
 * has been fetched. load() checks the placement id, refreshes Pangle's user data and starts the
 * request. The load listener validates the ad, downloads the icon on a single-thread executor and
 * posts the result back to the main thread. Those threads share the volatile nativeAd and
 * isDestroyed fields. Both the posted block and each delivered ad's isCurrentAd compare against
 * nativeAd, so after destroy() or a newer load a late result is dropped without a callback.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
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
 * Adapts a Pangle native ad to CloudX. The icon is fetched off the main thread and the ad is handed
 * to the host on the main thread as a [PangleCloudXNativeAd].
 */
internal class PangleNativeAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
) : CloudXNativeAdAdapter() {

    /**
     * Identity of the ad being delivered: set on a successful load and cleared by destroy(). The
     * posted icon block and isCurrentAd compare against it by reference.
     */
    @Volatile
    private var nativeAd: PAGNativeAd? = null

    /**
     * Checked first in both load callbacks, so a result that arrives after destroy() reaches no
     * listener and logs nothing.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * The last ad handed to the listener, kept so that its icon can be cleared when a newer ad
     * replaces it or the adapter is destroyed. It is written only in the main-thread post and in
     * destroy().
     */
    private var loadedNativeAd: PangleCloudXNativeAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so icon downloads run one at a time in arrival order. After
     * destroy() shuts it down, execute throws.
     */
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Asks the host to call load() on a background thread; only the final listener call is moved
     * onto the main thread.
     */
    override val loadThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)

        // getPanglePlacementId turns a missing key into an empty string, so this one check covers
        // both a missing and an empty placement_id. The error is reported synchronously and no
        // request is made.
        if (placementId.isNullOrEmpty()) {
            val message = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(message)
            listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(message))
            return
        }

        logger.d("Loading native ad for Pangle placement: $placementId (adUnit: $adUnitId)")
        // Seconds from serverExtras, converted to the millisecond Int the icon loader takes. With
        // no key the default of 10 gives 10000; a value of 3 gives 3000.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(
            serverExtras.getInt(KEY_IMAGE_TASK_TIMEOUT_SECONDS, DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS).toLong()
        ).toInt()

        // Refresh mediation user data right before each load.
        PAGConfig.setUserData(pangleMediationUserData())

        val request = PAGNativeRequest()
        request.setAdString(adm)

        // The listener captures placementId for logging and the timeout for the icon fetch; every
        // later step runs from its callbacks.
        PAGNativeAd.loadAd(placementId, request, createLoadListener(placementId, imageTaskTimeoutMillis))
    }

    override fun destroy() {
        logger.d("Destroying native ad")
        // The flag is set first so that a load callback racing with destroy() returns early.
        // Clearing nativeAd then makes an already-posted icon block fail its identity check.
        isDestroyed = true
        nativeAd = null
        listener = null
        // Releases the icon of the ad handed out last.
        loadedNativeAd?.clearIcon()
        loadedNativeAd = null
        // A success callback that arrives afterwards gets RejectedExecutionException, caught below.
        imageExecutor.shutdownNow()
    }

    private fun createLoadListener(placementId: String, imageTaskTimeoutMillis: Int): PAGNativeAdLoadListener {
        return object : PAGNativeAdLoadListener {
            override fun onAdLoaded(ad: PAGNativeAd?) {
                if (isDestroyed) return
                // A null ad is reported as no fill.
                if (ad == null) {
                    logger.e("Native ad loaded but ad object is null for placement: $placementId")
                    listener?.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("Pangle returned null native ad"))
                    return
                }
                val data = ad.nativeAdData
                // The title is required only when the host shows this native ad inside an ad view.
                if (localExtras[KEY_IS_NATIVE_IN_AD_VIEW] == true && data.title.isNullOrEmpty()) {
                    logger.e("Native ad response is missing required assets")
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("Native ad response is missing required assets")
                    )
                    return
                }

                logger.d("Native ad loaded for Pangle placement: $placementId")
                // Stored before the download is queued, so the posted block can tell whether this
                // ad is still current when the icon arrives. If a second onAdLoaded overwrites it
                // in the meantime, the first result is dropped.
                nativeAd = ad
                try {
                    imageExecutor.execute {
                        // Runs on the executor thread and blocks for up to the timeout. A missing,
                        // rejected or failed icon gives null, and the ad is still delivered
                        // without one.
                        val iconDrawable = fetchNativeAdIcon(data.icon?.imageUrl, imageTaskTimeoutMillis)
                        mainHandler.post {
                            // A download that outlasts destroy() is dropped without a callback.
                            if (nativeAd !== ad || listener == null) return@post
                            val cloudXAd = PangleCloudXNativeAd(
                                pagNativeAd = ad,
                                data = data,
                                iconDrawable = iconDrawable,
                                interactionListener = createInteractionListener(placementId),
                                logger = logger,
                                isCurrentAd = { nativeAd === ad && !isDestroyed }
                            )
                            // The ad being replaced has its icon cleared first.
                            loadedNativeAd?.clearIcon()
                            loadedNativeAd = cloudXAd
                            listener?.onNativeAdLoaded(cloudXAd, null)
                        }
                    }
                } catch (e: RejectedExecutionException) {
                    // Reached when destroy() shut the executor down between the isDestroyed check
                    // and execute. The ad is then neither delivered nor reported as failed.
                    logger.w("Native ad icon fetch skipped because adapter was destroyed")
                }
            }

            override fun onError(code: Int, message: String?) {
                if (isDestroyed) return
                logger.e("Native ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                // toPangleCloudXError maps 20001 to no fill, 40000..49999 to a bad request and any
                // other code to an internal error. For example, code 40029 gives
                // ADAPTER_BAD_REQUEST, with code=40029 kept in the text.
                listener?.onAdError(toPangleCloudXError(code, message))
            }
        }
    }

    /**
     * Forwards shows and clicks to whatever listener is set when Pangle calls back, so after
     * destroy() they go nowhere. A dismissal is only logged.
     */
    private fun createInteractionListener(placementId: String): PAGNativeAdInteractionListener {
        return object : PAGNativeAdInteractionListener {
            override fun onAdShowed() {
                logger.d("Native ad showed for Pangle placement: $placementId")
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Native ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("Native ad dismissed for Pangle placement: $placementId")
            }
        }
    }

    /** Any failure to download or decode gives a null icon rather than a failed load. */
    private fun fetchNativeAdIcon(iconUrl: String?, timeoutMillis: Int): Drawable? {
        // A blank or missing URL returns null before any parsing.
        if (iconUrl.isNullOrBlank()) return null
        // Only http and https pass. A file: or data: URL, or one without a scheme, gives a null
        // icon.
        if (!isSupportedIconUrl(iconUrl)) {
            logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
            return null
        }
        return try {
            // A null bitmap from the loader gives a null icon. The drawable is built with the
            // application context's resources.
            NativeIconLoader.load(URL(iconUrl), timeoutMillis)?.let { BitmapDrawable(context.applicationContext.resources, it) }
        } catch (e: Exception) {
            logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
            null
        }
    }

    companion object {
        private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10

        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }.getOrNull()?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }
    }
}
