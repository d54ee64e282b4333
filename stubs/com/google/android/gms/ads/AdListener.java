// Stand-in for Google Mobile Ads' AdListener (the SDK can't be had here): the load, click and impression events an ad reports.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
