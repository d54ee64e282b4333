/*
 * Loads an InMobi native ad from bid markup and hands it to the CloudX listener wrapped as an
 * InMobiCloudXNativeAd. load checks SDK state and placement ID, then builds an InMobiNative whose
 * event listener forwards load results, impressions and clicks. After a successful load with a
 * title, the icon is fetched on a single-thread executor and the wrapped ad is delivered from the
 * main thread. The SDK callbacks, the executor and the main thread share nativeAd, listener and
 * loadedNativeAd, and a callback counts only while its ad is still the one in nativeAd. destroy
 * releases the InMobi ad, drops the listener, clears the held icon and stops the executor, so
 * pending icon results are never delivered.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener
import com.inmobi.media.ads.nativeAd.InMobiNativeImage
import com.inmobi.sdk.InMobiSdk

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

import kotlin.text.Charsets

internal class InMobiNativeAdapter(
    private val context: Context,
    private val serverExtras: Bundle,
    private val localExtras: Map<String, Any?>,
    private val adm: String,
    @Volatile private var listener: CloudXNativeAdAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXNativeAdAdapter() {

    /**
     * The InMobiNative this adapter currently owns. Callbacks and the wrapper's isCurrentAd check
     * compare against it by identity, and destroy sets it to null, so a null value marks every
     * earlier ad as stale.
     */
    @Volatile
    private var nativeAd: InMobiNative? = null
    /**
     * The last wrapper handed to the listener; its icon is cleared when a newer wrapper replaces
     * it or on destroy.
     */
    private var loadedNativeAd: InMobiCloudXNativeAd? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs icon downloads one at a time in submission order. Once shutdownNow has run in destroy,
     * further execute calls throw RejectedExecutionException.
     */
    private val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails fast without creating an InMobiNative, so nativeAd keeps its previous value.
        if (!InMobiSdk.isSDKInitialized()) {
            logger.e("InMobi SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "InMobi SDK not initialized"
                )
            )
            return
        }

        val placementId = serverExtras.getInMobiPlacementId()

        // Zero and negative IDs are rejected the same way as a missing one; for example, 0L yields
        // ADAPTER_INVALID_SERVER_EXTRAS.
        if (placementId == null || placementId <= 0L) {
            logger.e("InMobi placement ID is null or invalid")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "InMobi placement ID is null or invalid"
                )
            )
            return
        }

        logger.d("Loading native ad for InMobi placement: $placementId")
        // The server extra is in seconds, and the loader takes milliseconds as an Int. The default
        // of 10 gives 10000, and 30 gives 30000.
        val imageTaskTimeoutMillis = TimeUnit.SECONDS.toMillis(
            serverExtras.getInt(
                KEY_IMAGE_TASK_TIMEOUT_SECONDS,
                DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS
            ).toLong()
        ).toInt()

        // The also block stores the new ad in nativeAd before setExtras and load run, so its
        // success callback passes the identity check. Any earlier ad in nativeAd becomes stale.
        val inMobiNativeAd = InMobiNative(
            context,
            placementId,
            object : NativeAdEventListener() {
                override fun onAdLoadSucceeded(
                    ad: InMobiNative,
                    info: AdMetaInfo
                ) {
                    // Callbacks for an ad that was replaced or destroyed meanwhile are not delivered as loads
                    if (nativeAd == null || nativeAd !== ad) {
                        // A stale success is still reported to the listener, as no fill, rather
                        // than dropped.
                        logger.w("Native ad load callback ignored for stale InMobi placement: $placementId")
                        listener?.onAdError(
                            CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                                "Native ad load callback did not match current ad"
                            )
                        )
                        return
                    }

                    // The title is the only asset checked here; a null or empty title fails the
                    // load.
                    if (ad.adTitle.isNullOrEmpty()) {
                        logger.e("Native ad response is missing required assets")
                        listener?.onAdError(
                            CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError(
                                "Native ad response is missing required assets"
                            )
                        )
                        return
                    }

                    logger.d("Native ad loaded for InMobi placement: $placementId")
                    try {
                        // The icon is downloaded off the main thread; the result is delivered on the main thread
                        imageExecutor.execute {
                            // Fetch failures come back as null rather than an exception, so the ad
                            // is still delivered, just without an icon.
                            val iconDrawable = fetchNativeAdIcon(
                                ad.adIcon,
                                imageTaskTimeoutMillis
                            )
                            mainHandler.post {
                                // Checked again after the download: if the ad was replaced or
                                // destroyed meanwhile, the result is discarded and no callback is
                                // sent.
                                if (nativeAd !== ad || listener == null) {
                                    return@post
                                }

                                // isCurrentAd gives the wrapper a live check of whether this ad is
                                // still the adapter's current one.
                                val cloudXAd = InMobiCloudXNativeAd(
                                    inMobiNative = ad,
                                    iconDrawable = iconDrawable,
                                    mediaContentAspectRatio = nativeAdMediaContentAspectRatio,
                                    logger = logger,
                                    isCurrentAd = { nativeAd === ad }
                                )
                                // The previous wrapper's icon is released first, so only the
                                // newest wrapper keeps a drawable.
                                loadedNativeAd?.clearIcon()
                                loadedNativeAd = cloudXAd
                                listener?.onNativeAdLoaded(
                                    cloudXAd,
                                    inMobiCreativeIdExtras(info.creativeID)
                                )
                            }
                        }
                    } catch (e: RejectedExecutionException) {
                        // The executor is shut down after destroy, so this load ends with no
                        // callback to the listener.
                        logger.w("Native ad icon fetch skipped because adapter was destroyed")
                    }
                }

                override fun onAdLoadFailed(
                    ad: InMobiNative,
                    status: InMobiAdRequestStatus
                ) {
                    logger.e(
                        "Native ad failed to load for InMobi placement $placementId with error: " +
                                "${status.message} (${status.statusCode})"
                    )
                    // Unlike success, failures are forwarded without the stale-ad check.
                    listener?.onAdError(status.convertToCloudXError())
                }

                override fun onAdImpression(ad: InMobiNative) {
                    logger.d("Native ad impression for InMobi placement: $placementId")
                    listener?.onAdImpression()
                }

                override fun onAdClicked(ad: InMobiNative) {
                    logger.d("Native ad clicked for InMobi placement: $placementId")
                    listener?.onAdClicked()
                }

                // This event and the two fullscreen events below are only logged, not forwarded.
                override fun onUserWillLeaveApplication(ad: InMobiNative) {
                    logger.d("Native ad user left application for InMobi placement: $placementId")
                }

                override fun onAdFullScreenDisplayed(ad: InMobiNative) {
                    logger.d("Native ad fullscreen displayed for InMobi placement: $placementId")
                }

                override fun onAdFullScreenDismissed(ad: InMobiNative) {
                    logger.d("Native ad fullscreen dismissed for InMobi placement: $placementId")
                }
            }
        ).also { nativeAd = it }

        // Extras are set before load so they apply to this request.
        inMobiNativeAd.setExtras(getInMobiExtras(sdkVersion))
        // The bid markup is passed to InMobi as UTF-8 bytes.
        inMobiNativeAd.load(adm.toByteArray(Charsets.UTF_8))
    }

    override fun destroy() {
        val placementId = serverExtras.getInMobiPlacementId()
        logger.d("Destroying native ad for InMobi placement: $placementId")
        // Views are untracked before the ad itself is destroyed.
        nativeAd?.apply {
            unTrackViews()
            destroy()
        }
        nativeAd = null
        // With the listener null, later SDK callbacks reach no listener because each call goes
        // through a null-safe call.
        listener = null
        loadedNativeAd?.clearIcon()
        loadedNativeAd = null
        // shutdownNow interrupts a running download and discards queued ones.
        imageExecutor.shutdownNow()
    }

    private fun fetchNativeAdIcon(
        iconAsset: InMobiNativeImage?,
        timeoutMillis: Int
    ): Drawable? {
        val iconUrl = iconAsset?.url

        // There are three ways to get no icon: a missing or blank URL, a non-http(s) scheme, or
        // any exception while loading.
        if (iconUrl.isNullOrBlank()) {
            logger.d("Native ad icon URL is null or blank")
            return null
        }

        if (!isSupportedIconUrl(iconUrl)) {
            logger.w("Rejecting non-http(s) native ad icon URL: $iconUrl")
            return null
        }

        return try {
            // NativeIconLoader may return null; the result is then null instead of a drawable.
            NativeIconLoader.load(URL(iconUrl), timeoutMillis)?.let { bitmap ->
                BitmapDrawable(context.applicationContext.resources, bitmap)
            }
        } catch (e: Exception) {
            logger.w("Failed to fetch native ad icon from URL: $iconUrl (${e.message})")
            null
        }
    }

    /**
     * Accepts any Number in localExtras, so an Int 2 becomes 2.0f. A missing value or one of
     * another type falls back to 1.91f.
     */
    private val nativeAdMediaContentAspectRatio: Float
        get() = (localExtras[KEY_NATIVE_AD_MEDIA_CONTENT_ASPECT_RATIO] as? Number)
            ?.toFloat()
            ?: DEFAULT_MEDIA_CONTENT_ASPECT_RATIO

    companion object {
        private const val KEY_NATIVE_AD_MEDIA_CONTENT_ASPECT_RATIO =
            "native_ad_media_content_aspect_ratio"
        private const val KEY_IMAGE_TASK_TIMEOUT_SECONDS = "image_task_timeout_seconds"
        private const val DEFAULT_IMAGE_TASK_TIMEOUT_SECONDS = 10
        private const val DEFAULT_MEDIA_CONTENT_ASPECT_RATIO = 1.91f

        internal fun isSupportedIconUrl(iconUrl: String): Boolean {
            val scheme = runCatching { URI(iconUrl).scheme }.getOrNull()?.lowercase(Locale.US)
            return scheme == "http" || scheme == "https"
        }
    }
}
