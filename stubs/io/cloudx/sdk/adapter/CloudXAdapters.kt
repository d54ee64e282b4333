// Stand-in for the host ad SDK's ad adapter API (can't be had here): adapters, factories, params, listeners.
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward

class CloudXAdapterLoadParams

class CloudXAdapterShowParams(val activity: Activity)

/** What every format's adapter does: load once, then be destroyed. */
abstract class CloudXAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

/** A full-screen ad: shown over an activity once it is ready. */
abstract class CloudXFullscreenAdapter : CloudXAdapter() {
    open val showThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
}

abstract class CloudXAdViewAdapter : CloudXAdapter()
abstract class CloudXNativeAdAdapter : CloudXAdapter()
abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()
abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()
abstract class CloudXAppOpenAdapter : CloudXFullscreenAdapter()

/** The events every displayed ad reports. */
interface CloudXAdapterAdListener {
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

interface CloudXAdViewAdapterListener : CloudXAdapterAdListener {
    fun onAdLoaded(adView: View, extraInfo: Bundle? = null)
}

interface CloudXFullscreenAdapterListener : CloudXAdapterAdListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
}

interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener
interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    fun onUserRewarded(reward: CloudXReward)
}

interface CloudXNativeAdAdapterListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdError(error: CloudXError)
}

class CloudXAdViewAdapterParams(
    val context: Context,
    val adUnitId: String,
    val serverExtras: Bundle,
    val adm: String,
    val adViewSize: CloudXAdViewSize,
    val sdkVersion: String,
    val listener: CloudXAdViewAdapterListener,
    val logger: CloudXLogger,
)

class CloudXInterstitialAdapterParams(
    val context: Context,
    val adUnitId: String,
    val serverExtras: Bundle,
    val adm: String,
    val sdkVersion: String,
    val listener: CloudXInterstitialAdapterListener,
    val logger: CloudXLogger,
)

class CloudXRewardedAdapterParams(
    val context: Context,
    val adUnitId: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any>,
    val adm: String,
    val reward: CloudXReward,
    val sdkVersion: String,
    val listener: CloudXRewardedAdapterListener,
    val logger: CloudXLogger,
)

class CloudXAppOpenAdapterParams(
    val context: Context,
    val adUnitId: String,
    val serverExtras: Bundle,
    val adm: String,
    val listener: CloudXAppOpenAdapterListener,
    val logger: CloudXLogger,
)

class CloudXNativeAdAdapterParams(
    val context: Context,
    val adUnitId: String,
    val serverExtras: Bundle,
    val localExtras: Map<String, Any>,
    val adm: String,
    val sdkVersion: String,
    val listener: CloudXNativeAdAdapterListener,
    val logger: CloudXLogger,
)

abstract class CloudXAdViewAdapterFactory {
    abstract fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter
}

abstract class CloudXInterstitialAdapterFactory {
    abstract fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}

abstract class CloudXRewardedAdapterFactory {
    abstract fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}

abstract class CloudXAppOpenAdapterFactory {
    abstract fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}

abstract class CloudXNativeAdAdapterFactory {
    abstract fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}
