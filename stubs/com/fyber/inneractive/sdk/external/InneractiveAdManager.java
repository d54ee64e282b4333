// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): init, and the settings it logs as it takes them.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InneractiveAdManager {
    static final String TAG = "DTExchange";
    /** The app the SDK was initialized for; until then no spot is served. */
    static volatile String appId;

    private InneractiveAdManager() {
    }

    /** Answers on the main looper: an app id is the app's number on the exchange, anything else is refused. */
    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean valid = appId != null && appId.matches("\\d+");
            Log.i(TAG, "init app " + appId + (valid ? "" : ": invalid app id"));
            if (valid) InneractiveAdManager.appId = appId;
            listener.onFyberMarketplaceInitialized(valid
                    ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                    : OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
        });
    }

    public static void setMediationName(String name) {
        Log.i(TAG, "mediation " + name);
    }

    public static void setMediationVersion(String version) {
        Log.i(TAG, "mediation version " + version);
    }

    public static void setMuteVideo(boolean mute) {
        Log.i(TAG, "mute video " + mute);
    }

    public static void setGdprConsent(boolean consent) {
        Log.i(TAG, "gdpr consent " + consent);
    }

    public static void clearGdprConsentData() {
        Log.i(TAG, "gdpr consent cleared");
    }

    public static void setGdprConsentString(String consentString) {
        Log.i(TAG, "gdpr consent string " + consentString);
    }

    public static void setUSPrivacyString(String privacyString) {
        Log.i(TAG, "us privacy " + privacyString);
    }
}
