package io.cloudx.adapter.meta

import io.cloudx.sdk.adapter.CloudXAdapterMetadataProvider

/**
 * Provides metadata information about the CloudX Meta adapter.
 * Returns static version constants for adapter and Meta SDK versions.
 */
internal object MetadataProvider : CloudXAdapterMetadataProvider() {

    /**
     * The adapter version begins with the Meta SDK version below plus one extra segment, so update
     * both together when the SDK changes.
     */
    override val adapterVersion = AdapterVersion
    override val networkSdkVersion = MetaSdkVersion
    override val minimumSdkVersion = "4.0.0"
    override val minimumSdkVersionCode = 4000000
    override val adapterApiVersion = 1
}
