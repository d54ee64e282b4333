// Stand-in for the host ad SDK's errors (can't be had here).
package io.cloudx.sdk

enum class CloudXErrorCode {
    ADAPTER_AD_EXPIRED,
    ADAPTER_AD_FREQUENCY_CAPPED,
    ADAPTER_AD_NOT_READY,
    ADAPTER_BAD_REQUEST,
    ADAPTER_DISPLAY_FAILED,
    ADAPTER_INITIALIZATION_ERROR,
    ADAPTER_INTERNAL_ERROR,
    ADAPTER_INVALID_CONFIGURATION,
    ADAPTER_INVALID_LOAD_STATE,
    ADAPTER_INVALID_SERVER_EXTRAS,
    ADAPTER_MISSING_ACTIVITY,
    ADAPTER_MISSING_NATIVE_AD_ASSETS,
    ADAPTER_NOT_INITIALIZED,
    ADAPTER_NO_CONNECTION,
    ADAPTER_NO_FILL,
    ADAPTER_SERVER_ERROR,
    ADAPTER_TIMEOUT,
    ADAPTER_WEBVIEW_ERROR,
    LOAD_FAILED,
}

class CloudXError(val code: CloudXErrorCode, message: String?, cause: Throwable?) : Exception(message, cause)

fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, message, cause)
