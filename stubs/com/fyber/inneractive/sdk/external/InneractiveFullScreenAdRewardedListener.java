// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): a full-screen ad earned its reward.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot spot);
}
