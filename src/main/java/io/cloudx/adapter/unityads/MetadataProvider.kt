/*
 * Describes this adapter to the CloudX SDK: its own version, the Unity Ads SDK version it targets,
 * the minimum supported SDK version and the adapter API level. The extras list the ad formats it
 * accepts.
 */
package io.cloudx.adapter.unityads

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = "4.21.0.2"
    override val networkSdkVersion: String = "4.21.0"
    override val minimumSdkVersion: String = "4.2.0"
    override val minimumSdkVersionCode: Int = 4002000
    override val adapterApiVersion: Int = 1

    /**
     * This is a getter, not a stored value, so each read builds a fresh Bundle. A caller that
     * changes one copy cannot affect later reads.
     */
    override val extras: Bundle
        get() = Bundle().apply {
            putStringArrayList(
                "supportedAdFormats",
                CloudXAdapterAdFormat.names(
                    CloudXAdapterAdFormat.BANNER,
                    CloudXAdapterAdFormat.MREC,
                    CloudXAdapterAdFormat.INTERSTITIAL,
                    CloudXAdapterAdFormat.REWARDED
                )
            )
        }
}
