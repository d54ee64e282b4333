/*
 * Describes the Digital Turbine adapter to the CloudX SDK: the adapter's own version, the network
 * SDK version it wraps, the minimum CloudX SDK it needs, and the ad formats it serves.
 */
package io.cloudx.adapter.digitalturbine

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

@Suppress("InternalInneractiveUse")
internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    @Suppress("SpellCheckingInspection")
    override val adapterVersion: String = "8.5.0.0"
    override val networkSdkVersion: String = "8.5.0"
    override val minimumSdkVersion: String = "4.2.0"
    /**
     * Encodes minimumSdkVersion as major*1_000_000 + minor*1_000 + patch: 4.2.0 → 4*1_000_000 +
     * 2*1_000 + 0 = 4_002_000. Keep both in step.
     */
    override val minimumSdkVersionCode: Int = 4_002_000
    override val adapterApiVersion: Int = 1

    /**
     * This is a custom getter, so each read builds a fresh Bundle; changes a caller makes to one
     * copy never reach later reads.
     */
    override val extras: Bundle get() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                arrayOf(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC,
                )
            )
        )
    }
}
