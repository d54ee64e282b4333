// Stand-in for Google Mobile Ads' VideoOptions (the SDK can't be had here): the served ads carry no video, so the options have nothing to act on.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
