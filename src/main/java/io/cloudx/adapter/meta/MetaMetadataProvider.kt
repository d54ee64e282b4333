/*
 * Declares the adapter version and the Meta SDK version string constants.
 */
package io.cloudx.adapter.meta

internal const val AdapterVersion = "6.20.0.0"

internal const val MetaSdkVersion = "6.20.0"
