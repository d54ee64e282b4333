// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): the video part of a full-screen ad.
package com.fyber.inneractive.sdk.external;

public class InneractiveFullscreenVideoContentController {
    private VideoContentListener eventsListener;

    public VideoContentListener getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(VideoContentListener listener) {
        eventsListener = listener;
    }
}
