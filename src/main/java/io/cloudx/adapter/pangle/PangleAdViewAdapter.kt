/*
 * Loads a Pangle banner for a CloudX ad-view slot and passes Pangle's load and interaction
 * callbacks on to the CloudX listener. load reads the placement ID from the server extras, maps
 * the CloudX size to a Pangle banner size and hands the adm markup to PAGBannerAd.loadAd. The load
 * listener then stores the ad, attaches the interaction listener and reports the ad's view.
 * destroy raises isDestroyed and clears bannerAd and listener, and onAdLoaded checks that flag so
 * an ad that arrives after teardown is destroyed rather than reported. These fields are volatile
 * so that writes from destroy and from the callbacks are seen on other threads.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.toCloudXError

internal class PangleAdViewAdapter(
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    private val adViewSize: CloudXAdViewSize,
    @Volatile
    private var listener: CloudXAdViewAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAdViewAdapter() {

    @Volatile
    private var bannerAd: PAGBannerAd? = null

    @Volatile
    private var isDestroyed = false

    override val loadThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)

        // A missing or empty placement reports ADAPTER_INVALID_SERVER_EXTRAS and returns before
        // any Pangle call, so no load listener is created.
        if (placementId.isNullOrEmpty()) {
            val message = "Pangle placement ID is null or empty for ad unit: $adUnitId"
            logger.e(message)
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError(
                    message
                )
            )
            return
        }

        logger.d("Loading banner ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        // Refresh mediation user data right before each load.
        PAGConfig.setUserData(pangleMediationUserData())

        // Only standard and MREC are mapped; every other CloudX size falls back to 320x50.
        val pangleSize = when (adViewSize) {
            CloudXAdViewSize.standard -> PAGBannerSize.BANNER_W_320_H_50
            CloudXAdViewSize.MREC -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50
        }
        val request = PAGBannerRequest(pangleSize)
        // adm is set as the request's ad string, so the load uses this markup together with the
        // placement ID.
        request.setAdString(adm)

        PAGBannerAd.loadAd(
            placementId,
            request,
            createLoadListener(placementId)
        )
    }

    override fun destroy() {
        logger.d("Destroying banner ad")
        // The flag is set before anything is released, so an onAdLoaded that arrives during or
        // after teardown takes its early-return path. The interaction listener is detached before
        // destroy() so that no later show, click or dismiss events reach this adapter.
        isDestroyed = true
        bannerAd?.let {
            it.setAdInteractionListener(null)
            it.destroy()
        }
        bannerAd = null
        // With listener null, every later listener?. call becomes a no-op.
        listener = null
    }

    private fun createLoadListener(placementId: String): PAGBannerAdLoadListener {
        return object : PAGBannerAdLoadListener {
            override fun onAdLoaded(ad: PAGBannerAd?) {
                // Teardown may have destroyed us mid-load; tear down the in-flight ad and don't report success.
                if (isDestroyed) {
                    ad?.destroy()
                    return
                }
                // A null ad on the success path is reported as no fill.
                if (ad == null) {
                    val message = "Banner ad loaded but ad object is null for placement: $placementId"
                    logger.e(message)
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                            "Pangle returned null banner ad"
                        )
                    )
                    return
                }

                logger.d("Banner ad loaded for Pangle placement: $placementId")
                // The ad is stored before the view is handed out so destroy() can release it. The
                // interaction listener is attached first so the first show event is caught.
                bannerAd = ad
                ad.setAdInteractionListener(createInteractionListener(placementId))

                val adView = ad.bannerView
                if (adView != null) {
                    listener?.onAdLoaded(adView)
                } else {
                    val message =
                        "Pangle onAdLoaded fired but bannerView was null (placement: $placementId)"
                    logger.e(message)
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE.toCloudXError(
                            message
                        )
                    )
                }
            }

            /**
             * This callback has no isDestroyed check, but after destroy() the listener is null, so
             * the error is only logged.
             */
            override fun onError(code: Int, message: String?) {
                logger.e("Banner ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                listener?.onAdError(
                    toPangleCloudXError(code, message)
                )
            }
        }
    }

    private fun createInteractionListener(placementId: String): PAGBannerAdInteractionListener {
        return object : PAGBannerAdInteractionListener {
            override fun onAdShowed() {
                logger.d("Banner ad showed for Pangle placement: $placementId")
                // A single Pangle show event produces both displayed and impression, in that
                // order.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("Banner ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("Banner ad dismissed for Pangle placement: $placementId")
                listener?.onAdHidden()
            }
        }
    }
}
