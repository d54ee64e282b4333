/*
 * Reads Mintegral configuration values from server-extras bundles, builds the creative-id extras
 * bundle, and turns Mintegral error message strings into CloudX errors. The error mapping checks
 * the message text in a fixed order, so the first matching category wins and anything unmatched
 * becomes an internal error.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Each reader returns null when its key is absent, leaving the caller to decide whether a missing
 * id is fatal.
 */
internal fun Bundle.getMintegralAppKey(): String? = getString("appKey")

internal fun Bundle.getMintegralAppId(): String? = getString("appID")

internal fun Bundle.getMintegralPlacementId(): String? = getString("placement_id")

internal fun Bundle.getMintegralAdUnitId(): String? = getString("ad_unit_id")

/** Bundle key under which the creative id is stored. */
private const val KEY_CREATIVE_ID = "creative_id"

/** Bundle holding the creative id, or null when the id is null or blank. */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { id -> Bundle(1).apply { putString(KEY_CREATIVE_ID, id) } }

/** Whether the user should be rewarded regardless of completion; defaults to false. */
internal fun Bundle.shouldAlwaysRewardUser(): Boolean = getBoolean("shouldAlwaysRewardUser", false)

/** Map Mintegral string errors into [CloudXError] for adapter callbacks. */
internal fun String?.toMintegralError(): CloudXError {
    // A null message still yields an error with a generic text, so callers always receive a
    // non-null CloudXError.
    val msg = this ?: "Unknown Mintegral error"
    // Branches are tested top to bottom; for example "EXCEPTION_TIMEOUT EXCEPTION_RETURN_EMPTY"
    // maps to no-fill, because that branch is reached before the timeout one.
    val code = when {
        // Only the exact, case-sensitive text "init error" matches here, unlike the
        // case-insensitive equality checks further down.
        msg == "init error" || msg.contains("EXCEPTION_IV_RECALLNET_INVALIDATE") -> {
            CloudXErrorCode.ADAPTER_NOT_INITIALIZED
        }
        msg.contains("no ads available can show")
            || msg.contains("no ads available")
            || msg.contains("no server ads available")
            || msg.contains("no ads source")
            || msg.contains("load no ad")
            || msg.contains("EXCEPTION_RETURN_EMPTY") -> {
            CloudXErrorCode.ADAPTER_NO_FILL
        }
        msg.equals("network exception", ignoreCase = true)
            || msg.contains("Network error,I/O exception") -> {
            CloudXErrorCode.ADAPTER_NO_CONNECTION
        }
        msg.equals("request parameter is null", ignoreCase = true) -> {
            CloudXErrorCode.ADAPTER_BAD_REQUEST
        }
        msg.equals("load timeout", ignoreCase = true)
            || msg.contains("EXCEPTION_TIMEOUT") -> {
            CloudXErrorCode.ADAPTER_TIMEOUT
        }
        msg.contains("EXCEPTION_SIGN_ERROR")
            || msg.contains("EXCEPTION_UNIT_NOT_FOUND")
            || msg.contains("EXCEPTION_UNIT_ID_EMPTY")
            || msg.contains("EXCEPTION_UNIT_NOT_FOUND_IN_APP")
            || msg.contains("EXCEPTION_UNIT_ADTYPE_ERROR")
            || msg.contains("EXCEPTION_APP_ID_EMPTY")
            || msg.contains("EXCEPTION_APP_NOT_FOUND")
            || msg.contains("UnitId is null") -> {
            CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
        }
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The message is kept with a "[Mintegral]" prefix so the source network stays visible in the
    // resulting error.
    return code.toCloudXError("[Mintegral] $msg")
}
