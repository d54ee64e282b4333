/*
 * Loads a Bigo banner or MREC from a bid payload and forwards its lifecycle to a CloudX listener.
 * load checks SDK state, slot ID, adm and size in that order, and the first failure returns
 * through onAdError. If all checks pass, it builds a BannerAdRequest and hands it to loadBannerAd
 * with a load listener. On success that listener stores the ad and attaches an interaction
 * listener that maps impressions, clicks, closes and display errors onto the CloudX listener.
 * destroy sets isDestroyed, which each SDK callback checks first, and releases the ad and the
 * listener.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

internal class BigoAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private val sdkVersion: String,
    @Volatile private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    // Injection seam; the default is the real Bigo load call.
    private val loadBannerAd: (BannerAdRequest, AdLoadListener<BannerAd>, String) -> Unit = { request, loadListener, ext ->
        BannerAdLoader.Builder()
            .withAdLoadListener(loadListener)
            .withExt(ext)
            .build()
            .loadAd(request)
    },
) : CloudXAdViewAdapter() {

    // Set only in onAdLoaded and cleared in destroy; @Volatile makes each write visible across
    // threads.
    @Volatile private var bannerAd: BannerAd? = null
    // Never reset once true, so a destroyed adapter drops every later SDK callback.
    @Volatile private var isDestroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            // listener?.onAdError yields Unit?, so ?: Unit turns the early return into Unit even
            // after destroy has cleared the listener.
            return listener?.onAdError(CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Bigo Ads SDK not initialized")) ?: Unit
        }

        val slotId = serverExtras.getBigoSlotId()
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            return listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads slot ID (placement_id) is null or empty")) ?: Unit
        }

        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            return listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Bigo Ads bid payload (adm) is empty")) ?: Unit
        }

        // For any size that toBigoAdSize maps to null, the run block returns from load itself, so
        // adSize is non-null below.
        val adSize = adViewSize.toBigoAdSize() ?: run {
            val msg = "Unsupported Bigo Ads ad view size: ${adViewSize.w}x${adViewSize.h}"
            logger.e(msg)
            return listener?.onAdError(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toCloudXError(msg)) ?: Unit
        }

        logger.d("Loading ${adViewSize.w}x${adViewSize.h} ad view for Bigo Ads slot: $slotId")

        val request = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withAdSizes(adSize)
            .withBid(adm)
            .build()

        // Tests can replace loadBannerAd to capture the request, the load listener and the ext
        // string from bigoMediationExt without calling the Bigo SDK.
        loadBannerAd(request, createLoadListener(slotId), bigoMediationExt(sdkVersion))
    }

    override fun destroy() {
        logger.d("Destroying ad view for Bigo Ads slot: ${serverExtras.getBigoSlotId()}")
        // The flag is set first, so callbacks arriving during teardown are dropped. The ad loses
        // its interaction listener before being destroyed, and clearing listener makes any later
        // call a no-op.
        isDestroyed = true
        bannerAd?.setAdInteractionListener(null)
        bannerAd?.destroy()
        bannerAd = null
        listener = null
    }

    private fun createLoadListener(slotId: String): AdLoadListener<BannerAd> {
        return object : AdLoadListener<BannerAd> {
            override fun onAdLoaded(ad: BannerAd) {
                // A load that completes after destroy() releases the ad and reports nothing.
                if (isDestroyed) {
                    // bannerAd is not assigned on this path, so destroy, which has already run,
                    // could not release this ad.
                    ad.destroy()
                    return
                }
                val creativeId = ad.creativeId
                logger.d("Ad view loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")
                // Stored before the listener is called, so a destroy triggered from inside
                // onAdLoaded still releases it.
                bannerAd = ad
                ad.setAdInteractionListener(createInteractionListener(slotId))
                listener?.onAdLoaded(ad.adView(), bigoCreativeIdExtras(creativeId))
            }

            override fun onError(error: AdError) {
                if (isDestroyed) return
                logger.e("Ad view failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                // Load failures go through toCloudXError, while errors after loading use
                // toCloudXDisplayError.
                listener?.onAdError(error.toCloudXError())
            }
        }
    }

    private fun createInteractionListener(slotId: String): AdInteractionListener {
        return object : AdInteractionListener {
            override fun onAdError(error: AdError) {
                if (isDestroyed) return
                logger.e("Ad view error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                listener?.onAdError(error.toCloudXDisplayError())
            }

            override fun onAdImpression() {
                if (isDestroyed) return
                logger.d("Ad view impression for Bigo Ads slot: $slotId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                if (isDestroyed) return
                logger.d("Ad view clicked for Bigo Ads slot: $slotId")
                listener?.onAdClicked()
            }

            /**
             * Only logged; no CloudX listener call corresponds to opened.
             */
            override fun onAdOpened() {
                if (isDestroyed) return
                logger.d("Ad view opened for Bigo Ads slot: $slotId")
            }

            override fun onAdClosed() {
                if (isDestroyed) return
                logger.d("Ad view closed for Bigo Ads slot: $slotId")
                listener?.onAdHidden()
            }
        }
    }
}

/**
 * Both width and height must equal those of standard (BANNER) or MREC (MEDIUM_RECTANGLE). Any
 * other pair, including one matching only the width, returns null, which load reports as
 * ADAPTER_INVALID_CONFIGURATION.
 */
fun CloudXAdViewSize.toBigoAdSize(): AdSize? = when {
    w == CloudXAdViewSize.standard.w && h == CloudXAdViewSize.standard.h -> AdSize.BANNER
    w == CloudXAdViewSize.MREC.w && h == CloudXAdViewSize.MREC.h -> AdSize.MEDIUM_RECTANGLE
    else -> null
}
