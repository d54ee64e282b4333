/*
 * Reads Moloco settings from CloudX extras and converts Moloco error values into CloudX errors.
 * Bundle readers pull the app key, the placement ID and the always-reward flag from server extras,
 * and parse a bounded metrics backlog size. Map readers take boolean flags from local extras. The
 * two error converters pick a CloudX error code and build a message carrying Moloco's type, code
 * and description.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle

import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.MolocoAdError

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * getString yields null for a missing key or a non-string value, which callers check for.
 */
fun Bundle.getMolocoAppKey() = getString("appKey")
fun Bundle.getMolocoPlacementId() = getString("placement_id")
fun Bundle.shouldAlwaysRewardUser() = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Names CloudX as the mediator in every Moloco call: init, the bid token and each ad's creation.
 */
internal fun getMolocoMediationInfo() = MediationInfo("CloudX")

/**
 * Accepts a number or a numeric string and returns a positive row count capped at 100000, or null
 * otherwise. For example, "250000" becomes 100000, "12.7" becomes 12, and NaN, negatives, booleans
 * and 0.5 all become null.
 */
internal fun Bundle.getMolocoMetricsBacklogMaxRows(): Int? {
    val raw = get(KEY_METRICS_BACKLOG_MAX_ROWS) ?: return null
    val d = when (raw) {
        is Number -> raw.toDouble()
        is String -> raw.trim().toDoubleOrNull()
        else -> null
    }
    // The value is clamped before toInt, so a huge double cannot overflow the Int conversion.
    val n = d?.takeIf { it.isFinite() && it > 0 }?.let { v ->
        if (v > MAX_METRICS_BACKLOG_CAP) MAX_METRICS_BACKLOG_CAP else v.toInt()
    }
    // The second positivity check drops values that truncate to 0, such as 0.5.
    return n?.takeIf { it > 0 }?.coerceAtMost(MAX_METRICS_BACKLOG_CAP)
}

private const val KEY_IS_NATIVE_IN_AD_VIEW = "cloudx_is_native_in_ad_view"

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * Only an actual Boolean true counts; a missing key, null or the string "true" give false.
 */
internal fun Map<String, Any?>.isNativeInAdView(): Boolean =
    get(KEY_IS_NATIVE_IN_AD_VIEW) == true

internal fun Map<String, Any?>.rewardOnGrant(): Boolean =
    get(KEY_REWARD_ON_GRANT) == true

private const val KEY_METRICS_BACKLOG_MAX_ROWS = "metricsBacklogMaxRows"
private const val MAX_METRICS_BACKLOG_CAP = 100_000

fun MolocoAdError.toCloudXError(isAdPresentError: Boolean = false) = when (errorType) {
    MolocoAdError.ErrorType.SDK_INIT_ERROR,
    MolocoAdError.ErrorType.AD_LOAD_FAILED_SDK_NOT_INIT -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

    MolocoAdError.ErrorType.SDK_PERSISTENT_HTTP_REQUEST_FAILED_TO_INIT -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
    MolocoAdError.ErrorType.SDK_INVALID_CONFIGURATION -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION
    MolocoAdError.ErrorType.AD_LOAD_FAILED -> CloudXErrorCode.ADAPTER_NO_FILL
    MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR -> CloudXErrorCode.ADAPTER_TIMEOUT
    MolocoAdError.ErrorType.AD_LOAD_LIMIT_REACHED -> CloudXErrorCode.ADAPTER_AD_FREQUENCY_CAPPED
    MolocoAdError.ErrorType.AD_SHOW_ERROR,
    MolocoAdError.ErrorType.AD_SHOW_ERROR_ALREADY_DISPLAYING -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

    // The same Moloco error type maps to different CloudX codes depending on whether it came from
    // a show attempt.
    MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED ->
        if (isAdPresentError) CloudXErrorCode.ADAPTER_AD_NOT_READY else CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

    MolocoAdError.ErrorType.AD_BID_PARSE_ERROR -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
    MolocoAdError.ErrorType.AD_LOAD_WEBVIEW_FAILED -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR
    MolocoAdError.ErrorType.AD_SIGNAL_COLLECTION_FAILED -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
}.toCloudXError("[Moloco] type=${errorType.name}, code=${errorType.errorCode}, message=${description}")

/**
 * Covers every AdCreateError constant without an else branch. It serves the create callback in the
 * rewarded load path.
 */
fun MolocoAdError.AdCreateError.toCloudXError() = when (this) {
    MolocoAdError.AdCreateError.UNABLE_TO_CREATE_AD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    MolocoAdError.AdCreateError.SDK_INIT_FAILED,
    MolocoAdError.AdCreateError.SDK_INIT_WAS_NOT_COMPLETED -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED
}.toCloudXError("[Moloco] AdCreateError ${name} (code=${errorCode}): ${description}")
