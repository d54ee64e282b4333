/*
 * Loads and shows a Unity Ads interstitial on behalf of a CloudXInterstitialAdapterListener. load
 * validates initialization and the placement ID, then calls InterstitialAd.load with adm and
 * mediation info. A successful result is stored in interstitialAd, which both isAdReady and show
 * depend on. show must follow a successful load and forwards the full-screen lifecycle through an
 * InterstitialShowListener. A finished show, expiry and destroy clear the stored ad, so readiness
 * drops back to false.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.LoadConfiguration
import com.unity3d.ads.LoadListener
import com.unity3d.ads.MediationInfo
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

class UnityAdsInterstitialAdapter(
    private val serverExtras: Bundle,
    private val adm: String,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    private val sdkVersion: String
) : CloudXInterstitialAdapter() {

    /**
     * Set only by a successful load; null means not loaded, shown, expired or destroyed, which is
     * exactly what isAdReady reports.
     */
    private var interstitialAd: InterstitialAd? = null

    private fun mediationInfo() =
        MediationInfo("cloudx", sdkVersion, "4.21.0.2")

    override fun load(params: CloudXAdapterLoadParams) {
        // Fails fast with ADAPTER_NOT_INITIALIZED, and no InterstitialAd.load is started.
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

        logger.d("Loading interstitial ad for Unity Ads placement: $placementId")

        val loadConfig = LoadConfiguration.Builder(placementId)
            .withAdMarkup(adm)
            .withMediationInfo(mediationInfo())
            .build()

        InterstitialAd.load(loadConfig, object : LoadListener<InterstitialAd> {
            override fun onAdLoaded(unityAd: InterstitialAd?, error: UnityAdsError?) {
                // Success needs a non-null ad and no error; any other combination takes the
                // failure branch.
                if (unityAd != null && error == null) {
                    logger.d("Interstitial ad loaded for Unity Ads placement: $placementId")
                    // Stored before onAdLoaded so that a listener calling show or isAdReady from
                    // that callback already sees the ad as ready.
                    interstitialAd = unityAd
                    // Expiry clears the stored ad without notifying the listener, so a later show
                    // reports ADAPTER_AD_NOT_READY.
                    unityAd.setOnAdExpired {
                        logger.d("Interstitial ad expired for Unity Ads placement: $placementId")
                        interstitialAd = null
                    }
                    listener?.onAdLoaded()
                } else {
                    logger.e("Interstitial ad failed to load for Unity Ads placement $placementId: ${error?.message}")
                    // When Unity Ads supplies no error object, a generic ADAPTER_INTERNAL_ERROR is
                    // reported instead.
                    listener?.onAdError(error?.toCloudXError() ?: CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("[Unity Ads] Unknown load error"))
                }
            }
        })
    }

    override fun show(params: CloudXAdapterShowParams) {
        // Read into a local so the null check and the show call use the same instance even if
        // expiry or destroy clears the field in between.
        val ad = interstitialAd
        if (ad == null) {
            logger.w("Interstitial ad not ready to show")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
            )
            return
        }

        logger.d("Showing interstitial ad")

        // Default show configuration; nothing from params is passed to Unity Ads except the
        // activity.
        val showConfig = ShowConfiguration.Builder().build()

        ad.show(params.activity, showConfig, object : InterstitialShowListener {
            override fun onStarted(unityAd: InterstitialAd) {
                logger.d("Interstitial ad shown")
                // Start of playback reports both displayed and impression, in that order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onClicked(unityAd: InterstitialAd) {
                logger.d("Interstitial ad clicked")
                listener?.onAdClicked()
            }

            // Every finish state is reported as hidden; the state itself is only logged. The ad
            // shows once, so it is cleared before that and a later show reports ADAPTER_AD_NOT_READY.
            override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
                logger.d("Interstitial ad hidden, state: $state")
                interstitialAd = null
                listener?.onAdHidden()
            }

            override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
                logger.e("Interstitial ad failed to show: ${error.message}")
                listener?.onAdError(error.toCloudXError())
            }
        })
    }

    override fun isAdReady(): Boolean =
        interstitialAd != null

    /**
     * Drops the stored ad and the listener, so isAdReady becomes false and callbacks still in
     * flight reach no listener.
     */
    override fun destroy() {
        logger.d("Destroying interstitial ad")
        interstitialAd = null
        listener = null
    }
}
