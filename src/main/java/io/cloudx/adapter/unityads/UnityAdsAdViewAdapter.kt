/*
 * Loads a Unity Ads banner for the mediation layer and hands its view to a
 * CloudXAdViewAdapterListener. load first checks that Unity Ads is initialized and that a
 * placement ID exists. It then maps the requested size and builds a BannerConfiguration carrying
 * adm and mediation info before starting BannerAd.load. Show-time events are forwarded by a
 * BannerShowListener built for each load. The destroyed flag and the bannerAd field together
 * decide whether a load result may still be reported, and destroy may be called at any point,
 * after which callbacks reach no listener.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.unity3d.ads.BannerAd
import com.unity3d.ads.BannerConfiguration
import com.unity3d.ads.BannerShowListener
import com.unity3d.ads.BannerSize
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams

import java.util.concurrent.atomic.AtomicBoolean

class UnityAdsAdViewAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXAdViewAdapter() {

    /**
     * Holds the banner from the most recent successful load; cleared on expiry and on destroy, and
     * compared by identity before onAdLoaded is reported.
     */
    private var bannerAd: BannerAd? = null
    /**
     * Used to deliver onAdLoaded on the main looper regardless of which thread delivered the load
     * result.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set by destroy and reset at the start of each load; atomic because it is read from the load
     * callback and from work posted to the main thread.
     */
    private val destroyed = AtomicBoolean(false)

    private fun mediationInfo() =
        MediationInfo("cloudx", sdkVersion, "4.21.0.2")

    override fun load(params: CloudXAdapterLoadParams) {
        // Reset so an adapter destroyed earlier can load again; a destroy that happens during this
        // load still sets it back to true before the result arrives.
        destroyed.set(false)

        // Fails fast with ADAPTER_NOT_INITIALIZED, and no BannerAd.load is started.
        if (!UnityAds.isInitialized()) {
            logger.e("Unity Ads SDK not initialized")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("Unity Ads SDK not initialized")
            )
            return
        }

        val placementId = serverExtras.getUnityAdsPlacementId()
        // A missing or empty placement ID ends the load with ADAPTER_INVALID_SERVER_EXTRAS.
        if (placementId.isNullOrEmpty()) {
            logger.e("Unity Ads placement ID is null or empty")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("Unity Ads placement ID is null or empty")
            )
            return
        }

        logger.d("Loading banner ad for Unity Ads placement: $placementId")

        // The two named presets map to fixed sizes, and any other size passes its own w and h, so
        // a custom 728x90 request becomes BannerSize(728, 90).
        val bannerSize = when (adViewSize) {
            CloudXAdViewSize.standard -> BannerSize(320, 50)
            CloudXAdViewSize.MREC -> BannerSize(300, 250)
            else -> BannerSize(adViewSize.w, adViewSize.h)
        }

        // Created for each load and captures that load's placementId; it reads the listener field
        // when an event fires, so events after destroy are dropped.
        val bannerShowListener = object : BannerShowListener {
            override fun onImpression(bannerAd: BannerAd) {
                logger.d("Banner ad shown for Unity Ads placement: $placementId")
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(bannerAd: BannerAd) {
                logger.d("Banner ad clicked for Unity Ads placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onFailedToShow(bannerAd: BannerAd, error: UnityAdsError) {
                logger.e("Banner ad failed to show for Unity Ads placement $placementId: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        }

        val bannerConfig = BannerConfiguration.Builder(placementId, bannerSize, bannerShowListener)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        BannerAd.load(bannerConfig, object : LoadListener<BannerAd> {
            override fun onAdLoaded(unityAd: BannerAd?, error: UnityAdsError?) {
                // Success needs a non-null ad and no error; any other combination, including an ad
                // together with an error, takes the failure branch.
                if (unityAd != null && error == null) {
                    logger.d("Banner ad loaded for Unity Ads placement: $placementId")
                    // If destroy ran while loading, the banner is neither stored nor reported.
                    if (destroyed.get()) {
                        logger.d("Ignoring loaded banner after adapter destroy for Unity Ads placement: $placementId")
                        return
                    }

                    bannerAd = unityAd
                    // Expiry only clears the field and reports no error; a still-pending post for
                    // this banner then sees the mismatch and skips onAdLoaded.
                    unityAd.setOnAdExpired {
                        logger.d("Banner ad expired for Unity Ads placement: $placementId")
                        bannerAd = null
                    }

                    // Only report a banner that is still current once we are on the main thread
                    mainHandler.post {
                        if (destroyed.get()) {
                            return@post
                        }
                        // If a newer load replaced bannerAd, or expiry cleared it, before this
                        // ran, this stale result is not reported.
                        if (bannerAd !== unityAd) {
                            return@post
                        }
                        listener?.onAdLoaded(unityAd.view)
                    }
                } else {
                    logger.e("Banner ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // When Unity Ads supplies no error object, a generic ADAPTER_INTERNAL_ERROR is
                    // reported instead.
                    listener?.onAdError(error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error"))
                }
            }
        })
    }

    override fun destroy() {
        val placementId = serverExtras.getUnityAdsPlacementId()
        logger.d("Destroying banner ad for Unity Ads placement: $placementId")
        // Setting the flag makes any in-flight load result or pending post skip reporting;
        // dropping the listener sends remaining show events nowhere.
        destroyed.set(true)
        bannerAd = null
        listener = null
    }
}
