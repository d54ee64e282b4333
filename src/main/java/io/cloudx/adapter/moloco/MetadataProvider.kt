/*
 * Declares this adapter's own version, the Moloco SDK version it targets, the minimum supported
 * SDK version in name and code form, and the ad formats it can serve, for CloudX to read.
 */
package io.cloudx.adapter.moloco

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion = "4.13.0.2"
    override val networkSdkVersion = "4.13.0"
    override val minimumSdkVersion = "4.2.0"
    override val minimumSdkVersionCode = 4002000
    override val adapterApiVersion = 1
    /**
     * This is a getter, not a stored value, so every read builds a fresh Bundle and callers never
     * share or mutate one copy.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            val supportedFormats = arrayOf(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
                CloudXAdapterAdFormat.NATIVE,
                CloudXAdapterAdFormat.NATIVE_BANNER,
                CloudXAdapterAdFormat.NATIVE_MREC
            )
            putStringArrayList("supportedAdFormats", CloudXAdapterAdFormat.names(supportedFormats))
        }
}
