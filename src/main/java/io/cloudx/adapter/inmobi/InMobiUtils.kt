/*
 * Supports the InMobi adapter by turning loosely typed inputs into the values it needs. Bundle
 * entries become nullable Kotlin types, InMobi request statuses become CloudX errors, and SDK
 * metadata becomes extras. No state is kept here; the only outside value read is
 * Initializer.partnerName.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle
import com.inmobi.ads.InMobiAdRequestStatus
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * The tp key is added only for a non-null, non-empty partner name, while tp-v and tp-ver always
 * both hold sdkVersion.
 */
internal fun getInMobiExtras(sdkVersion: String) = buildMap {
    Initializer.partnerName?.takeIf { it.isNotEmpty() }?.let { put("tp", it) }
    put("tp-v", sdkVersion)
    put("tp-ver", sdkVersion)
}

// serverExtras helpers
internal fun Bundle.getInMobiAccountId(): String? = getString("accountId")
internal fun Bundle.getInMobiPartnerName(): String? = getString("tp")
internal fun Bundle.getInMobiPlacementIds(): List<String>? = getStringArray("placementIds")?.toList()
/**
 * Example: "1234" gives 1234L, while "12a" or an absent key gives null; range checks are left to
 * the caller.
 */
internal fun Bundle.getInMobiPlacementId(): Long? = getString("placement_id")?.toLongOrNull()
/**
 * containsKey keeps an absent entry apart from false, so callers can leave the mute setting
 * untouched when the key is not sent.
 */
internal fun Bundle.getInMobiIsMuted(): Boolean? = if (containsKey("is_muted")) getBoolean("is_muted") else null
internal fun Bundle.shouldAlwaysRewardUser() = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Reads the `cloudx_reward_on_grant` entry from an extras map.
 */
internal fun Map<String, Any>.rewardOnGrant(): Boolean = this[KEY_REWARD_ON_GRANT] == true

/**
 * Returns null rather than an empty Bundle when the ID is null, empty or whitespace only.
 */
internal fun inMobiCreativeIdExtras(creativeId: String?) =
    creativeId?.takeIf { it.isNotBlank() }?.let {
        Bundle(1).apply {
            putString("creative_id", it)
        }
    }

internal fun InMobiAdRequestStatus.convertToCloudXError(): CloudXError {
    // Codes with no specific category, including NO_ERROR, map to ADAPTER_INTERNAL_ERROR, and the
    // else branch does the same for any code not listed.
    val code = when (statusCode) {
        InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> CloudXErrorCode.ADAPTER_TIMEOUT

        InMobiAdRequestStatus.StatusCode.NO_FILL -> CloudXErrorCode.ADAPTER_NO_FILL

        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> CloudXErrorCode.ADAPTER_BAD_REQUEST

        InMobiAdRequestStatus.StatusCode.MONETIZATION_DISABLED,
        InMobiAdRequestStatus.StatusCode.CONFIGURATION_ERROR -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        InMobiAdRequestStatus.StatusCode.AD_NO_LONGER_AVAILABLE -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST,
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD,
        InMobiAdRequestStatus.StatusCode.LOAD_WITH_RESPONSE_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.AD_ACTIVE,
        InMobiAdRequestStatus.StatusCode.REQUEST_PENDING -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        InMobiAdRequestStatus.StatusCode.SERVER_ERROR -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        InMobiAdRequestStatus.StatusCode.CALLED_FROM_WRONG_THREAD,
        InMobiAdRequestStatus.StatusCode.NO_ERROR,
        InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR,
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED,
        InMobiAdRequestStatus.StatusCode.GET_SIGNALS_CALLED_WHILE_LOADING,
        InMobiAdRequestStatus.StatusCode.LOW_MEMORY,
        InMobiAdRequestStatus.StatusCode.MISSING_REQUIRED_DEPENDENCIES,
        InMobiAdRequestStatus.StatusCode.INVALID_RESPONSE_IN_LOAD -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The message keeps the original status code and InMobi's text, so the specific cause survives
    // the coarser CloudX code.
    return code.toCloudXError("[InMobi] code=$statusCode, message=$message")
}
