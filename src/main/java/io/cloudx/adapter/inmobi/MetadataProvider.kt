/*
 * Reports this adapter's version numbers and the ad formats it supports to the CloudX SDK.
 */
package io.cloudx.adapter.inmobi

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/** Adapter metadata: versions and the supported ad formats. */
object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion = "11.5.1.0"
    override val networkSdkVersion = "11.5.1"
    override val minimumSdkVersion = "4.2.0"
    override val minimumSdkVersionCode = 4002000
    override val adapterApiVersion = 1

    /**
     * Builds a fresh Bundle on each read. The supportedAdFormats key holds the names of seven
     * formats as a string list: banner, MREC, interstitial, rewarded and three native variants.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC,
                ),
            )
        }
}
