/*
 * Declares fixed facts about the Vungle adapter for the CloudX SDK: an API level, the adapter and
 * network SDK versions, a minimum SDK version given both as a string and as an integer code, and
 * the ad formats the adapter handles.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Metadata provider for the Vungle adapter.
 */
internal object MetadataProvider : CloudXAdapterMetadataProvider() {
    override val adapterApiVersion: Int = 1

    override val adapterVersion: String = "7.7.9.1"

    override val networkSdkVersion: String = "7.7.9"

    override val minimumSdkVersion: String = "4.2.0"

    override val minimumSdkVersionCode: Int = 4002000

    /**
     * The getter builds a new Bundle on every read, so changes a caller makes to one result do not
     * show up in the next; the list holds the names of eight formats.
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
                    CloudXAdapterAdFormat.APP_OPEN,
                    CloudXAdapterAdFormat.NATIVE,
                    CloudXAdapterAdFormat.NATIVE_BANNER,
                    CloudXAdapterAdFormat.NATIVE_MREC
                )
            )
        }
}
