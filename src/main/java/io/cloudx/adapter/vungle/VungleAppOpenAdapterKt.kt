@file:JvmName("VungleAppOpenAdapterKt")

package io.cloudx.adapter.vungle

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * Bridges a [CloudXAppOpenAdapterListener] to a [CloudXInterstitialAdapterListener] so it can
 * be passed to [VungleInterstitialAdapter], which is parameterised on the interstitial listener
 * type. Each callback ([onAdLoaded], [onAdDisplayed], [onAdImpression], [onAdClicked],
 * [onAdHidden], [onAdError]) is forwarded unchanged.
 */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener {
    // The receiver is bound to a name so the anonymous object's overrides call the app-open
    // listener. Inside the object, an unqualified call would invoke its own override.
    val listener = this
    return object : CloudXInterstitialAdapterListener {
        /**
         * extraInfo is passed through unchanged, including null.
         */
        override fun onAdLoaded(extraInfo: Bundle?) = listener.onAdLoaded(extraInfo)
        override fun onAdDisplayed(extraInfo: Bundle?) = listener.onAdDisplayed(extraInfo)
        override fun onAdImpression(extraInfo: Bundle?) = listener.onAdImpression(extraInfo)
        override fun onAdClicked(extraInfo: Bundle?) = listener.onAdClicked(extraInfo)
        override fun onAdHidden(extraInfo: Bundle?) = listener.onAdHidden(extraInfo)
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) = listener.onAdError(error, extraInfo)
    }
}
