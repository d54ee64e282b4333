// Stand-in for the Pangle SDK (can't be had here): interstitial requests and ads.
package com.bytedance.sdk.openadsdk.api.interstitial

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.PAGLoadCallback
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.serve

class PAGInterstitialRequest : PAGRequest()

interface PAGInterstitialAdLoadListener : PAGLoadCallback<PAGInterstitialAd>

interface PAGInterstitialAdInteractionListener : PAGAdInteractionCallback

class PAGInterstitialAd private constructor() : PAGFullScreenAd() {
    companion object {
        /**
         * This stub never reads the ad string, so any non-blank one loads an ad, unlike Pangle's
         * SDK, which loads the creative it describes.
         */
        fun loadAd(placementId: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) =
            serve(placementId, request, listener) { PAGInterstitialAd() }
    }
}
