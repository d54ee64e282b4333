package io.cloudx.adapter.vungle

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/**
 * CloudX adapter for Vungle app-open ads.
 *
 * ### Implementation
 *
 * This adapter is a thin wrapper that:
 *
 * 1. Bridges [CloudXAppOpenAdapterListener] to [CloudXInterstitialAdapterListener] via
 *    [asInterstitialAdapterListener].
 * 2. Delegates all four lifecycle operations to a private [VungleInterstitialAdapter] —
 *    including [VungleInterstitialAdapter.isAdReady].
 *
 * The only app-open-specific differences are the [ADAPTER_AD_FORMAT_APP_OPEN] string and the
 * owner name passed to [VungleInterstitialAdapter].
 */
internal class VungleAppOpenAdapter(
    context: Context,
    serverExtras: Bundle,
    adm: String,
    listener: CloudXAppOpenAdapterListener?,
    logger: CloudXLogger,
) : CloudXAppOpenAdapter() {

    /**
     * Delegate that owns the Vungle [InterstitialAd][com.vungle.ads.InterstitialAd] instance.
     *
     * The listener is bridged only when an app-open listener is attached; otherwise the delegate
     * gets null.
     */
    private val delegate: VungleInterstitialAdapter = VungleInterstitialAdapter(
        context = context,
        serverExtras = serverExtras,
        adm = adm,
        listener = listener?.asInterstitialAdapterListener(),
        logger = logger,
        adapterAdFormat = ADAPTER_AD_FORMAT_APP_OPEN,
        ownerName = "App open",
    )

    /**
     * Every operation goes to the one delegate, so load, readiness, show and destroy all act on
     * the same Vungle interstitial instance.
     */
    override fun load(params: CloudXAdapterLoadParams) = delegate.load(params)

    override fun show(params: CloudXAdapterShowParams) = delegate.show(params)

    override fun isAdReady(): Boolean = delegate.isAdReady()

    /**
     * Destroy is only delegated, because this class holds no Vungle state of its own.
     */
    override fun destroy() {
        delegate.destroy()
    }

    private companion object {
        /**
         * Ad format identifier for app-open ads, passed to [VungleInterstitialAdapter].
         */
        const val ADAPTER_AD_FORMAT_APP_OPEN = "CloudXAppOpenAdapter"
    }
}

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
