// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): shows a spot's full-screen ad.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController implements InneractiveUnitController {
    volatile InneractiveAdSpot spot;
    private InneractiveFullscreenVideoContentController videoController;
    private InneractiveFullscreenAdEventsListener eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        videoController = controller;
    }

    public InneractiveFullscreenAdEventsListener getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        eventsListener = listener;
    }

    public InneractiveFullScreenAdRewardedListener getRewardedListener() {
        return rewardedListener;
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    /**
     * On the main looper: the impression, then a video markup (VAST) plays to its end and earns the
     * reward where one is offered, then the ad is dismissed. A display markup has no video to finish.
     */
    public void show(Activity activity) {
        InneractiveAdSpot.MAIN.post(() -> {
            InneractiveAdSpot spot = this.spot;
            InneractiveFullscreenAdEventsListener events = eventsListener;
            if (spot == null || !spot.isReady() || events == null) return;
            spot.shown();
            if (activity.isFinishing()) {
                events.onAdEnteredErrorState(spot, new AdDisplayError("activity is finishing"));
                return;
            }
            events.onAdImpression(spot);
            if (events instanceof InneractiveFullscreenAdEventsListenerWithImpressionData) {
                ((InneractiveFullscreenAdEventsListenerWithImpressionData) events)
                        .onAdImpression(spot, new ImpressionData(spot.creativeId()));
            }
            if (spot.markup().contains("<VAST")) {
                VideoContentListener video = videoController == null ? null : videoController.getEventsListener();
                if (video != null) video.onCompleted();
                if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
            }
            events.onAdDismissed(spot);
        });
    }
}
