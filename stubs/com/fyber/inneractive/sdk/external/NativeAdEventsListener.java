// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): what a native ad's views report.
package com.fyber.inneractive.sdk.external;

public interface NativeAdEventsListener {
    void onAdImpression(InneractiveAdSpot spot);

    void onAdClicked(InneractiveAdSpot spot);
}
