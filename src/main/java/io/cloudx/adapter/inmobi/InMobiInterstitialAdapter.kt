/*
 * Connects an InMobi interstitial ad to the CloudX interstitial adapter contract. load checks that
 * the InMobi SDK is initialized and that serverExtras yields a positive placement id. It then
 * builds the ad through the createInterstitial factory and loads it from the adm markup. Results
 * arrive through a per-load InterstitialAdEventListener, which forwards InMobi events to the
 * CloudX listener. show and isAdReady rely on the ad stored by load, and destroy clears both
 * references so later callbacks reach nobody.
 */
package io.cloudx.adapter.inmobi

import android.content.Context
import android.os.Bundle

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * createInterstitial defaults to the real InMobiInterstitial constructor but can be swapped for
 * any factory with the same signature.
 */
class InMobiInterstitialAdapter(
	private val context: Context,
	private val serverExtras: Bundle,
	private val adm: String,
	private var listener: CloudXInterstitialAdapterListener?,
	private val logger: CloudXLogger,
	private val sdkVersion: String,
	private val createInterstitial: (context: Context, placementId: Long, eventListener: InterstitialAdEventListener) -> InMobiInterstitial =
		{ ctx, placementId, eventListener -> InMobiInterstitial(ctx, placementId, eventListener) },
) : CloudXInterstitialAdapter() {

	// Null until load passes both checks; each successful load replaces it, dropping any earlier
	// ad.
	private var interstitialAd: InMobiInterstitial? = null

	override fun load(params: CloudXAdapterLoadParams) {
		// Checked first so no ad object is created without an initialized SDK; the failure goes to
		// the listener rather than being thrown.
		if (!InMobiSdk.isSDKInitialized()) {
			logger.e("InMobi SDK not initialized")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("InMobi SDK not initialized")
			)
			return
		}

		val placementId = serverExtras.getInMobiPlacementId()
		// Zero or negative ids are treated like a missing one, so an id of 0 yields
		// ADAPTER_INVALID_SERVER_EXTRAS and nothing is created.
		if (placementId == null || placementId <= 0) {
			logger.e("InMobi placement ID is null or invalid")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS.toCloudXError("InMobi placement ID is null or invalid")
			)
			return
		}

		logger.d("Loading interstitial ad for InMobi placement: $placementId")

		// Apply InMobi global mute setting
		serverExtras.getInMobiIsMuted()?.let { isMuted ->
			InMobiSdk.setApplicationMuted(isMuted)
		}

		// The event listener captures placementId for its logs and is attached at construction,
		// before extras are set and load runs.
		interstitialAd = createInterstitial(context, placementId, createAdListener(placementId))
		interstitialAd?.setExtras(getInMobiExtras(sdkVersion))
		// The markup is passed as UTF-8 bytes, and the outcome is reported only through the
		// listener callbacks.
		interstitialAd?.load(adm.toByteArray())
	}

	override fun show(params: CloudXAdapterShowParams) {
		val inMobiPlacementId = serverExtras.getInMobiPlacementId()
		logger.d("Attempting to show interstitial ad for InMobi placement: $inMobiPlacementId")

		val ad = interstitialAd
		// A missing ad (never loaded or destroyed) and an unready one both produce
		// ADAPTER_AD_NOT_READY instead of a show.
		if (ad?.isReady == true) {
			logger.d("Showing interstitial ad for InMobi placement: $inMobiPlacementId")
			ad.show()
		} else {
			logger.w("Interstitial ad not ready to show for InMobi placement: $inMobiPlacementId")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("Interstitial ad is not loaded or ready to play")
			)
		}
	}

	override fun isAdReady(): Boolean {
		return interstitialAd?.isReady == true
	}

	override fun destroy() {
		val inMobiPlacementId = serverExtras.getInMobiPlacementId()
		logger.d("Destroying interstitial ad for InMobi placement: $inMobiPlacementId")
		// Only the references are dropped; no call is made on the InMobi ad itself.
		interstitialAd = null
		listener = null
	}

	private fun createAdListener(inMobiPlacementId: Long) = object : InterstitialAdEventListener() {
		// Fetch results are only logged; the CloudX listener learns the load outcome from
		// onAdLoadSucceeded or onAdLoadFailed.
		override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
			logger.d("Interstitial ad fetch successful for InMobi placement: $inMobiPlacementId")
		}

		override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
			logger.e("Interstitial ad fetch failed for InMobi placement $inMobiPlacementId: ${status.message}")
		}

		override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
			logger.d("Interstitial ad loaded successfully for InMobi placement: $inMobiPlacementId")
			// The creative id from AdMetaInfo is handed to CloudX as extras built by
			// inMobiCreativeIdExtras.
			listener?.onAdLoaded(inMobiCreativeIdExtras(info.creativeID))
		}

		override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
			logger.e("Interstitial ad failed to load for InMobi placement $inMobiPlacementId with error: ${status.message} (${status.statusCode})")
			// The InMobi status is mapped to a CloudX error by convertToCloudXError.
			listener?.onAdError(status.convertToCloudXError())
		}

		override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
			logger.d("Interstitial ad displayed for InMobi placement: $inMobiPlacementId")
			listener?.onAdDisplayed()
		}

		// Display failures use the same onAdError channel as load errors, tagged
		// ADAPTER_DISPLAY_FAILED.
		override fun onAdDisplayFailed(ad: InMobiInterstitial) {
			logger.e("Interstitial ad failed to display for InMobi placement: $inMobiPlacementId")
			listener?.onAdError(
				CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("Interstitial ad failed to display")
			)
		}

		override fun onAdImpression(ad: InMobiInterstitial) {
			logger.d("Interstitial ad impression logged for InMobi placement: $inMobiPlacementId")
			listener?.onAdImpression()
		}

		override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
			logger.d("Interstitial ad clicked for InMobi placement: $inMobiPlacementId")
			listener?.onAdClicked()
		}

		override fun onAdDismissed(ad: InMobiInterstitial) {
			logger.d("Interstitial ad dismissed for InMobi placement: $inMobiPlacementId")
			listener?.onAdHidden()
		}

		// Like onUserLeftApplication, this only logs; CloudX hears of display through
		// onAdDisplayed.
		override fun onAdWillDisplay(ad: InMobiInterstitial) {
			logger.d("Interstitial ad will display for InMobi placement: $inMobiPlacementId")
		}

		override fun onUserLeftApplication(ad: InMobiInterstitial) {
			logger.d("Interstitial ad, user left application for InMobi placement: $inMobiPlacementId")
		}

		override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {
			// Interstitials carry no reward path here, so rewards are only logged.
			logger.w("Unexpected reward on interstitial ad (not supported): $rewards")
		}
	}
}
