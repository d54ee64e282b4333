/*
 * Loads a Pangle app-open ad from bid markup, shows it on request and translates Pangle's
 * callbacks into CloudX listener events. load must come before show. The load listener stores the
 * ad in appOpenAd, and both isAdReady and show read that field. show attaches the interaction
 * listener just before it displays the ad in the given activity. Loading runs on a background
 * thread and showing runs on the main thread, so appOpenAd, listener and isDestroyed are volatile.
 * destroy raises isDestroyed, which both load callbacks check first, and then clears the stored ad
 * and the listener.
 */
package io.cloudx.adapter.pangle

import android.content.Context
import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.toCloudXError

internal class PangleAppOpenAdapter(
    private val context: Context,
    private val adUnitId: String,
    private val serverExtras: Bundle,
    private val adm: String,
    @Volatile
    private var listener: CloudXAppOpenAdapterListener?,
    private val logger: CloudXLogger
) : CloudXAppOpenAdapter() {

    @Volatile
    private var appOpenAd: PAGAppOpenAd? = null

    @Volatile
    private var isDestroyed = false

    override val loadThreadRequirement = CloudXAdapterThreadRequirement.BACKGROUND
    override val showThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    override fun load(params: CloudXAdapterLoadParams) {
        val placementId = getPanglePlacementId(serverExtras)

        // An empty placement reports ADAPTER_INVALID_SERVER_EXTRAS and returns before the user
        // data and icon are set.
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

        logger.d("Loading app open ad for Pangle placement: $placementId (adUnit: $adUnitId)")

        // Refresh mediation user data right before each load.
        PAGConfig.setUserData(pangleMediationUserData())

        // Pass the host app icon to Pangle for app open ads
        val appIconId = context.applicationContext.applicationInfo.icon
        // An applicationInfo.icon of 0 means no icon resource is set. In that case the icon is not
        // passed to Pangle, but the load still goes ahead with only a warning.
        if (appIconId != 0) {
            PAGConfig.setAppIconId(appIconId)
        } else {
            logger.w("Host app icon is unavailable; Pangle app open ads may not display correctly")
        }

        // Unlike the banner request, this request takes no size; only the markup is attached.
        val request = PAGAppOpenRequest()
        request.setAdString(adm)

        PAGAppOpenAd.loadAd(
            placementId,
            request,
            createLoadListener(placementId)
        )
    }

    override fun show(params: CloudXAdapterShowParams) {
        // This is re-read only for the log lines, so it may be empty here.
        val placementId = getPanglePlacementId(serverExtras)
        logger.d("Attempting to show app open ad for Pangle placement: $placementId")

        // The field is read once into a local, so a destroy() that nulls appOpenAd at the same
        // time cannot make the calls below hit null.
        val ad = appOpenAd
        if (ad == null) {
            logger.w("App open ad not ready to show for Pangle placement: $placementId")
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "App open ad is not loaded or ready to play"
                )
            )
            return
        }

        // The interaction listener is attached at show time, not at load. destroy() detaches it
        // again.
        ad.setAdInteractionListener(createInteractionListener(placementId))

        logger.d("Showing app open ad for Pangle placement: $placementId")
        // appOpenAd is not cleared after showing, so isAdReady() keeps returning true until
        // destroy().
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean {
        // This is true only once a load callback has stored a non-null ad and destroy() has not
        // run since.
        return appOpenAd != null
    }

    override fun destroy() {
        logger.d("Destroying app open ad")
        isDestroyed = true
        // Only the interaction listener is detached and the reference dropped. The PAGAppOpenAd
        // itself is not destroyed here.
        appOpenAd?.setAdInteractionListener(null)
        appOpenAd = null
        listener = null
    }

    private fun createLoadListener(placementId: String): PAGAppOpenAdLoadListener {
        return object : PAGAppOpenAdLoadListener {
            override fun onAdLoaded(ad: PAGAppOpenAd?) {
                // Ignore results that arrive after destroy().
                if (isDestroyed) {
                    // A result that arrives after destroy() is never stored, so appOpenAd stays
                    // null and isAdReady() stays false.
                    return
                }
                // A null ad on the success path is reported as no fill.
                if (ad == null) {
                    val message = "App open ad loaded but ad object is null for placement: $placementId"
                    logger.e(message)
                    listener?.onAdError(
                        CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError(
                            "Pangle returned null app open ad"
                        )
                    )
                    return
                }

                logger.d("App open ad loaded for Pangle placement: $placementId")
                // The ad is stored before onAdLoaded is reported, so a show triggered from that
                // callback finds it ready.
                appOpenAd = ad
                listener?.onAdLoaded()
            }

            override fun onError(code: Int, message: String?) {
                // Errors that arrive after destroy() are dropped without being logged.
                if (isDestroyed) {
                    return
                }
                logger.e("App open ad failed to load for Pangle placement $placementId: code=$code, message=$message")
                listener?.onAdError(
                    toPangleCloudXError(code, message)
                )
            }
        }
    }

    private fun createInteractionListener(placementId: String): PAGAppOpenAdInteractionListener {
        return object : PAGAppOpenAdInteractionListener {
            override fun onAdShowed() {
                logger.d("App open ad showed for Pangle placement: $placementId")
                // One Pangle show event produces onAdDisplayed followed by onAdImpression.
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                logger.d("App open ad clicked for Pangle placement: $placementId")
                listener?.onAdClicked()
            }

            override fun onAdDismissed() {
                logger.d("App open ad hidden for Pangle placement: $placementId")
                // Pangle's dismissal is reported to CloudX as onAdHidden.
                listener?.onAdHidden()
            }
        }
    }
}
