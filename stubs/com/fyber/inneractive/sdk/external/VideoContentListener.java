// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): a full-screen video's progress.
package com.fyber.inneractive.sdk.external;

public interface VideoContentListener {
    void onProgress(int totalDurationMillis, int positionMillis);

    void onCompleted();

    @Deprecated
    void onPlayerError();
}
