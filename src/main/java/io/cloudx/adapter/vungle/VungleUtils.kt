/*
 * Helpers for the Vungle adapter code. They turn a VungleError into a CloudXError with a mapped
 * code and a descriptive message, build optional extras bundles for asset-download failures and
 * creative ids, and read settings from server-extras bundles and maps.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import com.vungle.ads.VungleMediationLogger
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Error extra key that signals a creative asset download/write failure.
 */
const val EXTRA_ASSET_DOWNLOAD_FAILURE: String = "cloudx_asset_download_failure"

private const val KEY_REWARD_ON_GRANT: String = "cloudx_reward_on_grant"

// Vungle error codes whose root cause is a creative asset download/write failure;
// classed as ADAPTER_INTERNAL_ERROR.
private val ASSET_DOWNLOAD_REASONS = setOf(
    111,
    112,
    113,
    114,
    117,
    126,
    127,
)

/**
 * Example: code 113 yields a one-entry bundle with the flag set to true, while code 212 yields
 * null.
 */
internal fun VungleError.assetDownloadFailureExtras(): Bundle? =
    if (ASSET_DOWNLOAD_REASONS.contains(code)) {
        Bundle(1).apply { putBoolean(EXTRA_ASSET_DOWNLOAD_FAILURE, true) }
    } else {
        null
    }

/**
 * The when tries its branches from top to bottom, so the explicit code lists are checked before
 * the ASSET_DOWNLOAD_REASONS set test. Example: 212 gives ADAPTER_NO_FILL, and 210 gives
 * ADAPTER_AD_NOT_READY only when isAdPresentError is true.
 */
internal fun VungleError.convertToCloudXError(isAdPresentError: Boolean = false): CloudXError {
    val errorCode = when (code) {
        6 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        2,
        201,
        207,
        500,
        30001 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        2009 -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        119,
        30002,
        106,
        315,
        316,
        30003,
        109,
        116,
        118 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        202,
        203,
        204,
        205,
        206,
        208,
        209,
        214,
        215,
        216,
        223,
        105,
        200 -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        101,
        102,
        103,
        104 -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        in ASSET_DOWNLOAD_REASONS -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        210 -> when (isAdPresentError) {
            true -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            false -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        }

        115,
        302,
        305,
        400,
        317 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        212,
        10001,
        10002 -> CloudXErrorCode.ADAPTER_NO_FILL

        217 -> CloudXErrorCode.ADAPTER_TIMEOUT

        220,
        221,
        20001 -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        304,
        307 -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        600 -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS

        2000,
        2001,
        320 -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        else -> {
            // Codes that match no branch are reported to the Vungle mediation logger and fall back
            // to ADAPTER_INTERNAL_ERROR.
            VungleMediationLogger.logError(null, "unspecifiedErrorCode:$code")
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        }
    }
    // Example: code 113 with message m gives "[Vungle] code=113, message=m -- creative asset
    // download/write failed; check device storage and network conditions"; for codes outside the
    // set, the text stops after the message.
    val message = buildString {
        append("[Vungle] code=").append(code).append(", message=").append(errorMessage)
        if (code in ASSET_DOWNLOAD_REASONS) {
            append(" -- creative asset download/write failed; ")
            append("check device storage and network conditions")
        }
    }
    return errorCode.toCloudXError(message)
}

internal fun Bundle.getVungleAppId(): String? = getString("appID")

internal fun Bundle.getVunglePlacementId(): String? = getString("placement_id")

/**
 * Only an entry equal to Boolean true counts, so a missing key, false or the string "true" all
 * yield false.
 */
internal fun Map<String, Any>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/**
 * A missing key defaults to false.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * A null or blank creative id yields null rather than an empty bundle; otherwise the id goes into
 * a one-entry bundle under creative_id.
 */
internal fun BaseAd.vungleCreativeIdExtras(): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { id ->
        Bundle(1).apply { putString("creative_id", id) }
    }
