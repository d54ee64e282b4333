package io.cloudx.adapter.pangle

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import org.json.JSONArray
import org.json.JSONObject

// serverExtras helpers
internal fun getPangleAppId(extras: Bundle?): String? = extras?.getString("appID")
/**
 * A missing placement reads as empty: the show paths pass it on to their listeners as a String.
 */
internal fun getPanglePlacementId(extras: Bundle): String = extras.getString("placement_id").orEmpty()

/**
 * The bid-time server extras are those of the ad unit being bid on, so its placement is read under
 * the same key as at load.
 */
internal fun getPanglePlacementIdForAdUnit(extras: Bundle, adUnitId: String): String? =
    getPanglePlacementId(extras).ifEmpty { null }

/**
 * The user data Pangle is given before init and each load: the mediation's name and the adapter
 * version, as a JSON array of name/value pairs.
 */
internal fun pangleMediationUserData(): String = JSONArray()
    .put(JSONObject().put("name", "mediation").put("value", "CloudX"))
    .put(JSONObject().put("name", "adapter_version").put("value", AdapterVersion))
    .toString()

/**
 * Maps a Pangle load error code onto a CloudX error code: 20001 is no fill, 4xxxx a request the
 * network rejects; any other code is an internal error.
 */
internal fun toPangleCloudXError(code: Int, message: String?): CloudXError {
    val errorCode = when (code) {
        20001 -> CloudXErrorCode.ADAPTER_NO_FILL
        in 40000..49999 -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    // The raw code and message are kept in the text so Pangle's reason stays visible.
    return errorCode.toCloudXError("[Pangle] code=$code, message=$message")
}
