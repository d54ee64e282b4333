package io.cloudx.adapter.pangle

/**
 * Provides compile-time constants for the Pangle adapter.
 */
const val AdapterVersion = "8.4.0.5.0"
/**
 * The adapter version above is this SDK version plus one extra segment.
 */
const val PangleSdkVersion = "8.4.0.5"
