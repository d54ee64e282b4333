// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): full-screen events with the impression's data.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListenerWithImpressionData extends InneractiveFullscreenAdEventsListener {
    void onAdImpression(InneractiveAdSpot spot, ImpressionData impressionData);
}
