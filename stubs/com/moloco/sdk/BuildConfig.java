// Stand-in for the Moloco SDK's build constants (the SDK can't be had here).
package com.moloco.sdk;

public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "4.13.0";
}
