/*
 * Wraps a Bigo interstitial ad in the CloudX interstitial adapter contract. load checks three
 * things before it asks for an ad: that the Bigo SDK is initialized, that there is a slot ID and
 * that the bid payload is not empty. It then hands a built request and a load listener to the
 * injectable loader function. On success the ad is stored, and an interaction listener forwards
 * opened, closed, impression, click and error events to the CloudX listener. show and isAdReady
 * read the stored ad. destroy sets a flag that every callback checks, releases the ad and drops
 * the listener, so no event reaches CloudX after teardown.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

/**
 * The default loadInterstitialAd builds an InterstitialAdLoader with the given listener and ext
 * string and loads the request. A caller may pass any function of the same shape instead.
 */
internal class BigoInterstitialAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val sdkVersion: String,
    listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val loadInterstitialAd: (InterstitialAdRequest, AdLoadListener<InterstitialAd>, String) -> Unit = { request, loadListener, ext ->
        InterstitialAdLoader.Builder()
            .withAdLoadListener(loadListener)
            .withExt(ext)
            .build()
            .loadAd(request)
    }
) : CloudXInterstitialAdapter() {

    // @Volatile makes the writes from the load callback and from destroy visible to reads on other
    // threads.
    @Volatile
    private var interstitialAd: InterstitialAd? = null

    // This flag is never reset once set, so an adapter instance cannot be reused after destroy.
    @Volatile
    private var isDestroyed: Boolean = false

    // The listener is mutable so destroy can clear it. Every call site uses ?. so events after
    // teardown are dropped silently.
    @Volatile
    private var listener: CloudXInterstitialAdapterListener? = listener

    private fun createLoadListener(slotId: String): AdLoadListener<InterstitialAd> {
        return object : AdLoadListener<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) {
                // An ad that arrives after destroy is destroyed at once and never stored, so
                // interstitialAd stays null.
                if (isDestroyed) {
                    ad.destroy()
                    return
                }
                val creativeId = ad.creativeId
                logger.d("Interstitial ad loaded for Bigo Ads slot: $slotId, creativeId: $creativeId")
                interstitialAd = ad
                // The interaction listener is attached before onAdLoaded is reported, so events
                // that follow a show are already forwarded.
                ad.setAdInteractionListener(createInteractionListener(slotId))
                listener?.onAdLoaded(bigoCreativeIdExtras(creativeId))
            }

            override fun onError(error: AdError) {
                if (isDestroyed) return
                logger.e("Interstitial ad failed to load for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        }
    }

    private fun createInteractionListener(slotId: String): AdInteractionListener {
        return object : AdInteractionListener {
            override fun onAdOpened() {
                if (isDestroyed) return
                logger.d("Interstitial ad opened for Bigo Ads slot: $slotId")
            }

            override fun onAdClosed() {
                if (isDestroyed) return
                logger.d("Interstitial ad closed for Bigo Ads slot: $slotId")
                listener?.onAdHidden()
            }

            override fun onAdImpression() {
                if (isDestroyed) return
                logger.d("Interstitial ad displayed for Bigo Ads slot: $slotId")
                // One Bigo impression is reported as two CloudX events, displayed first and then
                // impression.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                if (isDestroyed) return
                logger.d("Interstitial ad clicked for Bigo Ads slot: $slotId")
                listener?.onAdClicked()
            }

            override fun onAdError(error: AdError) {
                if (isDestroyed) return
                logger.e("Interstitial ad error for Bigo Ads slot $slotId: ${error.code} ${error.message}")
                // Errors at display time go through toCloudXDisplayError, while load failures go
                // through toCloudXError.
                listener?.onAdError(error.toCloudXDisplayError())
            }
        }
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // The checks run in order, and the first failure reports a single error and returns
        // without loading. For example, with an empty slot ID and an empty adm, only the slot ID
        // error is sent.
        if (!isBigoSdkInitialized(logger)) {
            logger.e("Bigo Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
                    "Bigo Ads SDK not initialized"
                )
            )
            return
        }
        val slotId = serverExtras.getBigoSlotId()
        if (slotId.isNullOrEmpty()) {
            logger.e("Bigo Ads slot ID (placement_id) is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bigo Ads slot ID (placement_id) is null or empty"
                )
            )
            return
        }
        if (adm.isEmpty()) {
            logger.e("Bigo Ads bid payload (adm) is empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    "Bigo Ads bid payload (adm) is empty"
                )
            )
            return
        }

        logger.d("Loading interstitial ad for Bigo Ads slot: $slotId")
        val adRequest = InterstitialAdRequest.Builder()
            .withSlotId(slotId)
            .withBid(adm)
            .build()
        loadInterstitialAd(adRequest, createLoadListener(slotId), bigoMediationExt(sdkVersion))
    }

    override fun isAdReady(): Boolean {
        val ad = interstitialAd ?: return false
        // Returns false when no ad has loaded, after destroy, or once the stored ad reports that
        // it has expired.
        return !isDestroyed && !ad.isExpired
    }


    override fun destroy() {
        logger.d("Destroying interstitial ad for Bigo Ads slot: ${serverExtras.getBigoSlotId()}")
        // The flag is set before teardown so that callbacks running at the same time return early
        // instead of using the listener or the ad.
        isDestroyed = true

        // The interaction listener is detached before the ad is destroyed, so the ad holds no
        // reference back to this adapter.
        interstitialAd?.setAdInteractionListener(null)

        interstitialAd?.destroy()
        interstitialAd = null

        listener = null
    }

    // There is no isDestroyed check here. After destroy, interstitialAd is null, so the not-loaded
    // branch runs, and with the listener cleared nothing is reported.
    override fun show(params: CloudXAdapterShowParams) {
        val slotId = serverExtras.getBigoSlotId()
        logger.d("Attempting to show interstitial ad for Bigo Ads slot: $slotId")

        val ad = interstitialAd
        if (ad == null) {
            logger.w("Interstitial ad is not loaded")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial ad is not loaded"
                )
            )
            return
        }

        // An expired ad is reported with ADAPTER_AD_EXPIRED but is kept in interstitialAd, and
        // isAdReady keeps returning false for it.
        if (ad.isExpired) {
            logger.w("Interstitial ad has expired")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError(
                    "Interstitial ad has expired"
                )
            )
            return
        }

        logger.d("Showing interstitial ad for Bigo Ads slot: $slotId")
        ad.show(params.activity)
    }
}
