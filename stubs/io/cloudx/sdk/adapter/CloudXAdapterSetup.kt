// Stand-in for the host ad SDK's adapter setup API (can't be had here): metadata, privacy, init, bid extras.
package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

enum class CloudXAdapterAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDED, APP_OPEN, NATIVE, NATIVE_BANNER, NATIVE_MREC;

    companion object {
        fun names(vararg formats: CloudXAdapterAdFormat): ArrayList<String> = formats.mapTo(ArrayList()) { it.name }

        @JvmName("namesOf")
        fun names(formats: Array<CloudXAdapterAdFormat>): ArrayList<String> = names(*formats)
    }
}

data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        val standard = CloudXAdViewSize(320, 50)
        val MREC = CloudXAdViewSize(300, 250)
    }
}

enum class CloudXAdapterThreadRequirement { MAIN, BACKGROUND }

abstract class CloudXAdapterMetadataProvider {
    abstract val adapterVersion: String
    abstract val networkSdkVersion: String
    abstract val minimumSdkVersion: String
    abstract val minimumSdkVersionCode: Int
    abstract val adapterApiVersion: Int
    open val extras: Bundle get() = Bundle()
}

/** The consent the publisher set; with no consent platform here, the effective values are the same. */
class CloudXPrivacySettings(val manualHasUserConsent: Boolean?, val manualIsDoNotSell: Boolean?) {
    val hasUserConsent: Boolean? get() = manualHasUserConsent
    val isDoNotSell: Boolean? get() = manualIsDoNotSell
}

class CloudXAdapterPrivacyParams(val context: Context, val settings: CloudXPrivacySettings, val logger: CloudXLogger)

abstract class CloudXAdapterPrivacyHandler {
    abstract fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}

interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

class CloudXAdapterInitParams(
    val context: Context,
    val serverExtras: Bundle,
    val testMode: Boolean,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXAdapterInitListener,
)

abstract class CloudXAdapterInitializer {
    /** The name the host goes by in a network's mediation settings. */
    protected val mediationIdentifier: String = "CloudX"

    abstract fun initialize(params: CloudXAdapterInitParams)
}

interface CloudXAdapterBidExtrasListener {
    fun onExtrasProvided(extras: Bundle)
    fun onExtrasProvisionFailed(error: CloudXError)
}

class CloudXAdapterBidExtrasParams(
    val context: Context,
    val adFormat: CloudXAdFormat,
    val adUnitId: String,
    val serverExtras: Bundle,
    val sdkVersion: String,
    val logger: CloudXLogger,
    val listener: CloudXAdapterBidExtrasListener,
)

abstract class CloudXAdapterBidRequestExtrasProvider {
    open val extrasThreadRequirement: CloudXAdapterThreadRequirement get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun provideExtras(params: CloudXAdapterBidExtrasParams)
}
