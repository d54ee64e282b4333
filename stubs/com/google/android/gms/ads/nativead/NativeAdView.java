// Stand-in for Google Mobile Ads' NativeAdView (the SDK can't be had here): holds an ad's asset views, records its impression once on screen and its clicks on the assets.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private final View.OnClickListener assetClick = v -> {
        if (nativeAd != null) nativeAd.recordClick();
    };
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private View advertiserView;
    private View starRatingView;
    private View storeView;
    private MediaView mediaView;
    private AdChoicesView adChoicesView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the ad's media in the media view; the impression counts once the view is attached to a window. */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad == null) return;
        if (mediaView != null) mediaView.setMediaContent(ad.getMediaContent());
        if (isAttachedToWindow()) ad.recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This stub counts the impression as soon as the view is attached with an ad set, visible
        // or not. The SDK waits until the ad is actually shown on screen.
        if (nativeAd != null) nativeAd.recordImpression();
    }

    public void destroy() {
        nativeAd = null;
    }

    private View asset(View view) {
        if (view != null) view.setOnClickListener(assetClick);
        return view;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = asset(view);
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = asset(view);
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = asset(view);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = asset(view);
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = asset(view);
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        starRatingView = asset(view);
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View view) {
        storeView = asset(view);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = (MediaView) asset(view);
    }

    public AdChoicesView getAdChoicesView() {
        return adChoicesView;
    }

    public void setAdChoicesView(AdChoicesView view) {
        adChoicesView = view;
    }
}
