// Stand-in for Google Mobile Ads' VideoController (the SDK can't be had here): the controller of an ad without video, which never plays.
package com.google.android.gms.ads;

public final class VideoController {
    VideoController() {
    }

    public boolean isCustomControlsEnabled() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }

    /** No video ever plays, so the callbacks are never called. */
    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean muted) {
        }
    }
}
