// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): a native ad's assets, read from its markup.
package com.fyber.inneractive.sdk.external;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import java.util.Collection;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdContent {
    private final InneractiveAdSpot spot;
    private final JSONObject assets;
    private boolean impressed;

    private NativeAdContent(InneractiveAdSpot spot, JSONObject assets) {
        this.spot = spot;
        this.assets = assets;
    }

    /** The markup of a native bid is a JSON object of the assets; anything else is no native ad. */
    static NativeAdContent parse(InneractiveAdSpot spot, String markup) {
        try {
            return new NativeAdContent(spot, new JSONObject(markup));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAdTitle() {
        return assets.optString("title", null);
    }

    public String getAdDescription() {
        return assets.optString("description", null);
    }

    public String getAdCallToAction() {
        return assets.optString("cta", null);
    }

    public Uri getAppIcon() {
        String icon = assets.optString("icon", null);
        return icon == null ? null : Uri.parse(icon);
    }

    /** The ad is seen once its views are on screen; a tap on a clickable view is a click. */
    public void registerViewsForInteraction(ViewGroup container, Collection<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(v -> {
                NativeAdEventsListener events = events();
                if (events != null) events.onAdClicked(spot);
            });
        }
        if (container.isAttachedToWindow()) {
            impression();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    impression();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    private void impression() {
        NativeAdEventsListener events = events();
        if (impressed || events == null) return;
        impressed = true;
        events.onAdImpression(spot);
    }

    private NativeAdEventsListener events() {
        InneractiveUnitController controller = spot.getSelectedUnitController();
        return spot.isDestroyed() ? null : ((NativeAdUnitController) controller).getEventsListener();
    }
}
