/*
 * Describes the adapter to the CloudX SDK: its own version, the Bigo Ads SDK version it wraps, the
 * minimum supported SDK version and API level, and the formats it serves.
 */
package io.cloudx.adapter.bigo

import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterVersion = "6.1.0.0"
    override val networkSdkVersion = "6.1.0"
    override val minimumSdkVersion: String = "4.7.0"
    override val minimumSdkVersionCode: Int = 4007000
    override val adapterApiVersion: Int = 1
    /**
     * A getter, so each read builds a fresh Bundle listing banner, MREC, interstitial and
     * rewarded.
     */
    override val extras: Bundle get() = Bundle().apply {
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(
                CloudXAdapterAdFormat.BANNER,
                CloudXAdapterAdFormat.MREC,
                CloudXAdapterAdFormat.INTERSTITIAL,
                CloudXAdapterAdFormat.REWARDED,
            ),
        )
    }
}
