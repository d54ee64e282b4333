/*
 * Reports the adapter's fixed version numbers and its supported ad formats to CloudX; only extras
 * is recomputed, as a new Bundle on each read.
 */
package io.cloudx.adapter.mintegral

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/** CloudX-facing capabilities of the Mintegral adapter. */
object MetadataProvider : CloudXAdapterMetadataProvider() {

    /**
     * Equals networkSdkVersion plus one trailing ".0" segment.
     */
    override val adapterVersion: String = "17.1.91.0"

    override val networkSdkVersion: String = "17.1.91"

    override val minimumSdkVersion: String = "4.2.0"

    /**
     * Matches minimumSdkVersion 4.2.0 when read as 4*1,000,000 + 2*1,000 + 0 = 4,002,000.
     */
    override val minimumSdkVersionCode: Int = 4002000

    override val adapterApiVersion: Int = 1

    override val extras: Bundle
        get() {
            return Bundle().apply {
                // Stores the names of eight formats under the key "supportedAdFormats".
                putStringArrayList(
                    "supportedAdFormats",
                    CloudXAdapterAdFormat.names(
                        CloudXAdapterAdFormat.BANNER,
                        CloudXAdapterAdFormat.MREC,
                        CloudXAdapterAdFormat.INTERSTITIAL,
                        CloudXAdapterAdFormat.REWARDED,
                        CloudXAdapterAdFormat.APP_OPEN,
                        CloudXAdapterAdFormat.NATIVE,
                        CloudXAdapterAdFormat.NATIVE_BANNER,
                        CloudXAdapterAdFormat.NATIVE_MREC,
                    ),
                )
            }
        }

}
