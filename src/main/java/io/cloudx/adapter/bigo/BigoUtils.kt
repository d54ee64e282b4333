package io.cloudx.adapter.bigo

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import org.json.JSONObject
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdError

// Bigo Ads error codes.
private const val BIGO_ERROR_CODE_NO_CONFIG = 1008
private const val BIGO_ERROR_CODE_EMPTY_APP_ID = 1013
private const val BIGO_ERROR_CODE_INVALID_SLOT = 1014
private const val BIGO_ERROR_CODE_SLOT_STATE_DISABLE = 1015
private const val BIGO_ERROR_CODE_SLOT_TYPE_UNMATCHED = 1016
private const val BIGO_ERROR_CODE_IMPRESSION_REACH_LIMIT = 1017
private const val BIGO_ERROR_CODE_EMPTY_PAYLOAD = 1018
private const val BIGO_ERROR_CODE_SLOT_EMPTY = 1019
private const val BIGO_ERROR_CODE_ICON_ADS_FAILED = 1020
private const val BIGO_ERROR_CODE_REQUEST_TIMEOUT = 1025
private const val BIGO_ERROR_CODE_REQUEST_FAILED = 1026
private const val BIGO_ERROR_CODE_EMPTY_IMAGE_URL = 1027
private const val BIGO_ERROR_CODE_INVALID_HTTP_URL = 1028
private const val BIGO_ERROR_CODE_IMAGE_DOWNLOAD_FAILED = 1029
private const val BIGO_ERROR_CODE_INVALID_DURATION = 1032
private const val BIGO_ERROR_CODE_VIDEO_FAILED_NO_BACKUP = 1033
private const val BIGO_ERROR_CODE_VIDEO_FAILED = 1034
private const val BIGO_ERROR_CODE_SAB_NO_LAND_URL = 1035

/**
 * The key is case-sensitive "appID". Returns null when the key is absent.
 */
internal fun Bundle.getBigoAppId(): String? = getString("appID")

internal fun Bundle.getBigoSlotId(): String? = getString("placement_id")

/**
 * Defaults to false when the key is missing, so the reward then depends on the ad's own callbacks.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/**
 * “Is the Bigo Ads SDK initialized in this process” signal. `true` when this adapter's
 * [Initializer] completed successfully, or when the SDK itself reports initialized.
 */
internal fun isBigoSdkInitialized(logger: CloudXLogger? = null): Boolean =
    Initializer.initialized.get() || bigoSdkReportsInitialized(logger)

/** Asks the SDK; false when it reports not initialized or the query throws. */
internal fun bigoSdkReportsInitialized(logger: CloudXLogger? = null): Boolean {
    // Every Throwable, including Errors, is caught here, so callers only ever get true or false
    // and never a throw.
    return try {
        BigoAdSdk.isInitialized()
    } catch (e: Throwable) {
        logger?.w("BigoAdSdk.isInitialized threw; treating the SDK as not initialized", e)
        false
    }
}

/** Bigo mediation ext String: `{"mediationName":"CloudX","mediationVersion":"<sdk>",
 *  "adapterVersion":"<adapter>"}`. */
internal fun bigoMediationExt(sdkVersion: String): String = JSONObject()
    .put("mediationName", "CloudX")
    .put("mediationVersion", sdkVersion)
    .put("adapterVersion", "6.1.0.0")
    .toString()

/**
 * Bigo’s client-side creative identifier: `Bundle("creative_id" -> id)`, or null when the id is
 * null or blank.
 */
internal fun bigoCreativeIdExtras(creativeId: String?): Bundle? = creativeId
    ?.takeIf(String::isNotBlank)
    ?.let { Bundle(1).apply { putString("creative_id", it) } }

/** Maps a Bigo Ads load-path [AdError] to a [CloudXError]. */
internal fun AdError.toCloudXError(): CloudXError {
    // Several Bigo codes collapse onto one CloudXErrorCode (for example 1006, 1020 and 1027–1035
    // all become LOAD_FAILED). Any code not listed falls to ADAPTER_INTERNAL_ERROR.
    val errorCode = when (code) {
        // --- App lifecycle / SDK errors ---
        1000 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        1001 -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        1002 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        1003 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        1004 -> CloudXErrorCode.ADAPTER_NO_FILL
        1005 -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
        1006 -> CloudXErrorCode.LOAD_FAILED
        1011 -> CloudXErrorCode.ADAPTER_TIMEOUT

        // --- Server config / slot errors ---
        1007,
        BIGO_ERROR_CODE_NO_CONFIG,
        BIGO_ERROR_CODE_EMPTY_APP_ID,
        BIGO_ERROR_CODE_INVALID_SLOT,
        BIGO_ERROR_CODE_SLOT_STATE_DISABLE,
        BIGO_ERROR_CODE_SLOT_TYPE_UNMATCHED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        // 1017 is the only code that maps to frequency capping.
        BIGO_ERROR_CODE_IMPRESSION_REACH_LIMIT -> CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED

        // --- Bid response parsing / format errors ---
        BIGO_ERROR_CODE_EMPTY_PAYLOAD,
        BIGO_ERROR_CODE_SLOT_EMPTY -> CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS

        BIGO_ERROR_CODE_ICON_ADS_FAILED -> CloudXErrorCode.LOAD_FAILED

        // --- Request errors ---
        BIGO_ERROR_CODE_REQUEST_TIMEOUT -> CloudXErrorCode.ADAPTER_TIMEOUT
        BIGO_ERROR_CODE_REQUEST_FAILED -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        // --- Image / asset loading errors ---
        BIGO_ERROR_CODE_EMPTY_IMAGE_URL,
        BIGO_ERROR_CODE_INVALID_HTTP_URL,
        BIGO_ERROR_CODE_IMAGE_DOWNLOAD_FAILED -> CloudXErrorCode.LOAD_FAILED

        // --- Video-specific errors ---
        BIGO_ERROR_CODE_INVALID_DURATION,
        BIGO_ERROR_CODE_VIDEO_FAILED_NO_BACKUP,
        BIGO_ERROR_CODE_VIDEO_FAILED,
        BIGO_ERROR_CODE_SAB_NO_LAND_URL -> CloudXErrorCode.LOAD_FAILED

        // --- Display errors ---
        2000 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        2001 -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS
        2002,
        2003,
        2004 -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED
        2005 -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        // --- Catch-all ---
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The original Bigo code survives only in the message text, because the mapping above loses
    // it.
    return errorCode.toCloudXError(bigoErrorMessage())
}

/** Maps a Bigo Ads display-callback [AdError] to a [CloudXError]. */
internal fun AdError.toCloudXDisplayError(): CloudXError =
    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(bigoErrorMessage())

/**
 * For example, code 1004 with a null message gives "[Bigo Ads] 1004: Unknown Bigo Ads error".
 */
private fun AdError.bigoErrorMessage(): String =
    "[Bigo Ads] $code: ${message ?: "Unknown Bigo Ads error"}"
