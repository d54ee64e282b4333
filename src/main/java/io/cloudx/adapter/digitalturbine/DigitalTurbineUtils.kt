/*
 * Maps Digital Turbine (Inneractive) error codes to CloudX errors, and reads adapter settings from
 * server-extras Bundles and local-extras maps. The Bundle readers return null when a key is
 * absent, so callers can tell "not set" apart from a default value. The mute helper pushes the
 * is_muted flag into the SDK only when that flag is present, and it logs an SDK failure instead of
 * throwing.
 */
package io.cloudx.adapter.digitalturbine

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.CloudXLogger

@Suppress("InternalInneractiveUse")
internal fun InneractiveErrorCode?.toCloudXError(): CloudXError {
    // The when has no else branch, so it covers every enum constant plus null; a constant added to
    // the SDK enum would stop this from compiling until it is mapped.
    val cloudXCode = when (this) {
        null,
        InneractiveErrorCode.UNSPECIFIED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        // A disabled TCF purpose 1 is reported as no fill, not as a configuration error.
        InneractiveErrorCode.NO_FILL,
        InneractiveErrorCode.NATIVE_AD_FAILED_TO_LOAD,
        InneractiveErrorCode.IAB_TCF_PURPOSE_1_DISABLED -> CloudXErrorCode.ADAPTER_NO_FILL

        InneractiveErrorCode.SERVER_INTERNAL_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        InneractiveErrorCode.SERVER_INVALID_RESPONSE -> CloudXErrorCode.ADAPTER_BAD_REQUEST

        InneractiveErrorCode.SDK_INTERNAL_ERROR,
        InneractiveErrorCode.ERROR_CODE_NATIVE_VIDEO_NOT_SUPPORTED,
        InneractiveErrorCode.NATIVE_ADS_NOT_SUPPORTED_FOR_OS,
        InneractiveErrorCode.UNSUPPORTED_SPOT,
        InneractiveErrorCode.NON_SECURE_CONTENT_DETECTED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        InneractiveErrorCode.CANCELLED -> CloudXErrorCode.ADAPTER_AD_NOT_READY

        InneractiveErrorCode.CONNECTION_TIMEOUT,
        InneractiveErrorCode.LOAD_TIMEOUT,
        InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> CloudXErrorCode.ADAPTER_TIMEOUT

        InneractiveErrorCode.CONNECTION_ERROR -> CloudXErrorCode.ADAPTER_NO_CONNECTION

        InneractiveErrorCode.UNKNOWN_APP_ID,
        InneractiveErrorCode.INVALID_INPUT,
        InneractiveErrorCode.SDK_NOT_INITIALIZED,
        InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
        InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
        InneractiveErrorCode.SPOT_DISABLED -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
    }

    // For example, NO_FILL gives "[DigitalTurbine] code=NO_FILL". A null code gives the same text
    // as the UNSPECIFIED constant.
    val reason = "[DigitalTurbine] code=${this?.name ?: "UNSPECIFIED"}"
    return cloudXCode.toCloudXError(reason)
}

internal fun Bundle.getDigitalTurbineAppId(): String? = getString("appID")

/**
 * placement_id wins; spot_id is read only when placement_id is missing.
 */
internal fun Bundle.getDigitalTurbineSpotId(): String? =
    getString("placement_id") ?: getString("spot_id")

/**
 * The containsKey check is needed because getBoolean returns false for a missing key, which would
 * read as "unmuted" rather than "unset".
 */
internal fun Bundle.getDigitalTurbineIsMuted(): Boolean? =
    if (containsKey("is_muted")) getBoolean("is_muted") else null

/**
 * A missing key yields false.
 */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

internal fun Bundle.applyDigitalTurbineMuteState(logger: CloudXLogger) {
    // When is_muted is absent, the SDK's current mute setting is left untouched.
    getDigitalTurbineIsMuted()?.let { isMuted ->
        try {
            InneractiveAdManager.setMuteVideo(isMuted)
        } catch (e: Throwable) {
            logger.w("Failed to apply mute state", e)
        }
    }
}

/**
 * Null, empty or whitespace-only ids give null; "abc" gives a one-entry Bundle with
 * creative_id=abc.
 */
internal fun digitalTurbineCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }
        ?.let { id -> Bundle(1).apply { putString("creative_id", id) } }

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * Only a stored Boolean true counts: the string "true", the number 1 or a missing key all give
 * false.
 */
internal fun Map<String, Any?>.rewardOnGrant(): Boolean =
    this[KEY_REWARD_ON_GRANT] == true
