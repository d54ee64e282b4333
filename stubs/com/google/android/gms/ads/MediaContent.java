// Stand-in for Google Mobile Ads' MediaContent (the SDK can't be had here): the main image or video of a native ad.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public interface MediaContent {
    boolean hasVideoContent();

    float getAspectRatio();

    float getDuration();

    VideoController getVideoController();

    /** The image a MediaView shows. */
    Drawable getMainImage();
}
