package io.cloudx.adapter.unityads

import android.os.Bundle

import com.unity3d.ads.AdFormat
import com.unity3d.ads.UnityAdsError

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

// Property keys for server extras
private const val KEY_GAME_ID = "game_id"
private const val KEY_PLACEMENT_ID = "placement_id"
private const val KEY_ALWAYS_REWARD_USER = "shouldAlwaysRewardUser"
private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

// Helper functions to extract adapter settings
fun Bundle.getUnityAdsGameId(): String? = getString(KEY_GAME_ID)
/**
 * Returns null when the key is absent. Load rejects null and empty alike.
 */
fun Bundle.getUnityAdsPlacementId(): String? = getString(KEY_PLACEMENT_ID)
/**
 * A missing key gives false.
 */
fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean(KEY_ALWAYS_REWARD_USER, false)
/**
 * Only a stored Boolean true counts. A missing key or any other value, such as the string "true",
 * gives false.
 */
fun Map<String, Any>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/**
 * The Unity Ads ad format a bid token is asked for. Banner and MREC both ask for BANNER; a format
 * this adapter does not serve falls back to a banner token.
 */
fun toUnityAdFormat(format: CloudXAdFormat): AdFormat = when (format) {
    CloudXAdFormat.INTERSTITIAL -> AdFormat.INTERSTITIAL
    CloudXAdFormat.REWARDED -> AdFormat.REWARDED
    else -> AdFormat.BANNER
}

/**
 * Unity Ads UnityAdsError to CloudX error mapping.
 */
fun UnityAdsError.toCloudXError(): CloudXError {
    // Several SDK codes map to the same CloudX code. Any code not listed becomes
    // ADAPTER_INTERNAL_ERROR.
    val errorCode = when (code) {
        52000 -> CloudXErrorCode.ADAPTER_INITIALIZATION_ERROR
        52001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52003 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52004 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52005 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52006 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        2 -> CloudXErrorCode.ADAPTER_TIMEOUT
        52100 -> CloudXErrorCode.ADAPTER_NO_FILL
        52101 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        52102 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52103 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52104 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        52105 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        52106 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        52107 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        52200 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        52201 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        52202 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The SDK code and message stay in the text, so codes that share a CloudX code can still be
    // told apart in logs.
    return errorCode.toCloudXError(
        "[Unity Ads] error $code: $message"
    )
}
