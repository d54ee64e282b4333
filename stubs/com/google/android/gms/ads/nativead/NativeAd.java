// Stand-in for Google Mobile Ads' NativeAd (the SDK can't be had here): a loaded native ad's assets; the AdLoader stand-in serves the concrete ad.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract String getStore();

    public abstract Double getStarRating();

    public abstract Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract ResponseInfo getResponseInfo();

    public abstract void setOnPaidEventListener(OnPaidEventListener listener);

    /** Safe to call more than once. */
    public abstract void destroy();

    /** Called by NativeAdView when the ad is on screen; counts once per ad. */
    protected abstract void recordImpression();

    /** Called by NativeAdView when one of its asset views is clicked. */
    protected abstract void recordClick();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
