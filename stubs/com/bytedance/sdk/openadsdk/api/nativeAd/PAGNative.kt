// Stand-in for the Pangle SDK (can't be had here): native requests, ads and the assets read from the ad string.
package com.bytedance.sdk.openadsdk.api.nativeAd

import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.PAGLoadCallback
import com.bytedance.sdk.openadsdk.api.PAGRequest
import com.bytedance.sdk.openadsdk.api.main
import com.bytedance.sdk.openadsdk.api.serve
import org.json.JSONObject

class PAGNativeRequest : PAGRequest()

interface PAGNativeAdLoadListener : PAGLoadCallback<PAGNativeAd>

interface PAGNativeAdInteractionListener : PAGAdInteractionCallback

class PAGImageItem(val imageUrl: String)

/**
 * A native ad's assets, from an ad string that is a JSON object: title, description, button and
 * icon, a path under the setting `pangle.assets` (the network's image host).
 */
class PAGNativeAdData internal constructor(private val assets: JSONObject) {
    enum class PAGNativeMediaType { PAGNativeMediaTypeImage, PAGNativeMediaTypeVideo }

    val title: String? get() = text("title")
    val description: String? get() = text("description")
    val buttonText: String? get() = text("button")
    val icon: PAGImageItem?
        get() = text("icon")?.let { path -> System.getProperty("pangle.assets")?.let { PAGImageItem(it.trimEnd('/') + "/" + path.trimStart('/')) } }
    val adLogoView: View? get() = null
    val mediaType get() = PAGNativeMediaType.PAGNativeMediaTypeImage

    fun getMediaView(): View? = null

    private fun text(key: String) = assets.optString(key).ifEmpty { null }
}

class PAGNativeAd private constructor(val nativeAdData: PAGNativeAdData) {
    private var showed = false

    /** The views become clickable (each tap a click); the ad is showed once they are registered. */
    fun registerViewForInteraction(container: ViewGroup, clickViews: List<View>, creativeViews: List<View>,
                                   dislikeView: View?, listener: PAGNativeAdInteractionListener) {
        (clickViews + creativeViews).forEach { it.setOnClickListener { listener.onAdClicked() } }
        main.post {
            if (!showed) {
                showed = true
                listener.onAdShowed()
            }
        }
    }

    companion object {
        fun loadAd(placementId: String, request: PAGNativeRequest, listener: PAGNativeAdLoadListener) =
            serve(placementId, request, listener) { adString ->
                runCatching { JSONObject(adString) }.getOrNull()?.let { PAGNativeAd(PAGNativeAdData(it)) }
            }
    }
}
