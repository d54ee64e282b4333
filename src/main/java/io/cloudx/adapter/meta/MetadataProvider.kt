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
    private val adapterVersion = "6.20.0.0"
    private val networkSdkVersion = "6.20.0"
    private val minimumSdkVersion = "4.0.0"
    private val minimumSdkVersionCode = 4000000
    private val adapterApiVersion = 1

    override fun getAdapterVersion(): String = adapterVersion

    override fun getNetworkSdkVersion(): String = networkSdkVersion

    override fun getMinimumSdkVersion(): String = minimumSdkVersion

    override fun getMinimumSdkVersionCode(): Int = minimumSdkVersionCode

    override fun getAdapterApiVersion(): Int = adapterApiVersion
}
