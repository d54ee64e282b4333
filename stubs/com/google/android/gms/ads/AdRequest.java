// Stand-in for Google Mobile Ads' AdRequest (the SDK can't be had here): an empty request; the ad unit id travels with the AdLoader.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
