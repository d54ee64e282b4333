/*
 * Describes the Pangle adapter to the host SDK: the adapter and Pangle SDK versions, the minimum
 * Pangle version it accepts, its adapter API level and, through extras, the ad formats it
 * supports.
 */
package io.cloudx.adapter.pangle

import android.os.Bundle

import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

public object MetadataProvider : CloudXAdapterMetadataProvider() {

    override val adapterVersion: String = AdapterVersion
    override val networkSdkVersion: String = PangleSdkVersion

    override val minimumSdkVersion: String = "4.3.0"
    override val minimumSdkVersionCode: Int = 4003000

    override val adapterApiVersion: Int = 1

    /**
     * Declared as a getter, so each read builds a new Bundle; the format names go under the
     * supportedAdFormats key as a string list.
     */
    override val extras: Bundle get() = Bundle().apply {
        val list = listOf(
            CloudXAdapterAdFormat.BANNER,
            CloudXAdapterAdFormat.MREC,
            CloudXAdapterAdFormat.INTERSTITIAL,
            CloudXAdapterAdFormat.REWARDED,
            CloudXAdapterAdFormat.APP_OPEN,
            CloudXAdapterAdFormat.NATIVE,
            CloudXAdapterAdFormat.NATIVE_BANNER,
            CloudXAdapterAdFormat.NATIVE_MREC,
        )
        putStringArrayList(
            "supportedAdFormats",
            CloudXAdapterAdFormat.names(*list.toTypedArray())
        )
    }
}
