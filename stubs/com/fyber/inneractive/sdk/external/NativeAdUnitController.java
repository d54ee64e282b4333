// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): takes a spot's native ad.
package com.fyber.inneractive.sdk.external;

public class NativeAdUnitController implements InneractiveUnitController {
    private NativeAdEventsListener eventsListener;

    public NativeAdEventsListener getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(NativeAdEventsListener listener) {
        eventsListener = listener;
    }
}
