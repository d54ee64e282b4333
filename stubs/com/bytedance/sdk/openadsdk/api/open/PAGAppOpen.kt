// Stand-in for the Pangle SDK (can't be had here): app open requests and ads.
package com.bytedance.sdk.openadsdk.api.open

import com.bytedance.sdk.openadsdk.api.PAGAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.PAGFullScreenAd
import com.bytedance.sdk.openadsdk.api.PAGLoadCallback
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.serve

class PAGAppOpenRequest : PAGRequest()

interface PAGAppOpenAdLoadListener : PAGLoadCallback<PAGAppOpenAd>

interface PAGAppOpenAdInteractionListener : PAGAdInteractionCallback

class PAGAppOpenAd private constructor() : PAGFullScreenAd() {
    companion object {
        /**
         * Any non-blank ad string loads here unread, whereas Pangle's SDK loads the creative the
         * string describes.
         */
        fun loadAd(placementId: String, request: PAGAppOpenRequest, listener: PAGAppOpenAdLoadListener) =
            serve(placementId, request, listener) { PAGAppOpenAd() }
    }
}
