// Stand-in for Google Mobile Ads' AdLoader (the SDK can't be had here): plays the ad network, answering each request on the main looper with a native ad made from its ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdLoader {
    /** The ad server's mediation groups: "adUnitId=network:valueMicros" items separated by ",". */
    private static final String MEDIATION_PROPERTY = "gma.mediation";

    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static final Pattern MEDIATION_ITEM = Pattern.compile("\\s*(\\S+)=(\\w+):(\\d{1,18})\\s*");
    private static final String ADMOB = "admob";
    private static final long ADMOB_VALUE_MICROS = 1000;
    private static final int PRECISION_ESTIMATED = 1;
    private static final int PRECISION_PRECISE = 3;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    /** Answers once, on the main looper: an ad through the native listener, or an error through the ad listener. */
    public void loadAd(AdRequest request) {
        // This stub reads the mediation setting from a system property when loadAd is called and
        // builds the ad locally on the main looper. The SDK instead asks the ad server for the ad
        // and its mediation result.
        String mediation = System.getProperty(MEDIATION_PROPERTY, "");
        MAIN.post(() -> {
            if (AD_UNIT_ID.matcher(adUnitId).matches()) {
                nativeListener.onNativeAdLoaded(new LoadedAd(adUnitId, mediation, adListener));
            } else {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request: ad unit id '" + adUnitId
                        + "' is not of the form ca-app-pub-<digits>/<digits>"));
            }
        });
    }

    public static final class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        /** AdChoicesView is a plain view and no video is served, so the options have nothing to act on. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** The ad the network serves: its assets come from the ad unit id, its network and pay from the mediation setting. */
    private static final class LoadedAd extends NativeAd {
        private final String adUnitId;
        private final String network;
        private final AdValue value;
        private final ResponseInfo responseInfo;
        private final Image icon;
        private final MediaContent media;
        private final AdListener adListener;
        private OnPaidEventListener paidListener;
        private boolean shown;
        private boolean destroyed;

        LoadedAd(String adUnitId, String mediation, AdListener adListener) {
            this.adUnitId = adUnitId;
            this.adListener = adListener;
            String served = ADMOB;
            long micros = ADMOB_VALUE_MICROS;
            String group = "default";
            // Only the first item that names this exact ad unit counts, and malformed items are
            // skipped. For ad unit ca-app-pub-1/2 and setting "ca-app-pub-1/2=Net:2500", the
            // network is "net" and the source name is "Net". The adapter is
            // com.google.ads.mediation.net.NetMediationAdapter, the group is "net", and the value
            // is 2500 micros with precision 1. With no match, the ad stays admob at 1000 micros,
            // precision 3, group "default".
            for (String item : mediation.split(",")) {
                Matcher m = MEDIATION_ITEM.matcher(item);
                if (m.matches() && m.group(1).equals(adUnitId)) {
                    served = m.group(2).toLowerCase(Locale.ROOT);
                    micros = Long.parseLong(m.group(3));
                    group = served;
                    break;
                }
            }
            network = served;
            boolean admob = network.equals(ADMOB);
            String sourceName = admob ? "AdMob Network" : Character.toUpperCase(network.charAt(0)) + network.substring(1);
            String adapter = admob ? "com.google.ads.mediation.admob.AdMobAdapter"
                    : "com.google.ads.mediation." + network + "." + sourceName + "MediationAdapter";
            String sourceId = Long.toString(network.hashCode() & 0xFFFFFFFFL);
            Bundle extras = new Bundle();
            extras.putString("mediation_group_name", group);
            responseInfo = new ResponseInfo(new AdapterResponseInfo(adapter, sourceName, sourceId,
                    sourceName + " " + unit(), sourceId + "/" + unit()), extras);
            value = new AdValue(admob ? PRECISION_PRECISE : PRECISION_ESTIMATED, "USD", micros);

            int colour = 0xFF000000 | (adUnitId.hashCode() & 0xFFFFFF);
            Drawable iconDrawable = new ColorDrawable(colour);
            icon = new Image() {
                @Override
                public Drawable getDrawable() {
                    return iconDrawable;
                }
            };
            media = new ImageContent(0xFF000000 | ~colour, 16f / 9f);
        }

        /** The digits after the "/" of the ad unit id. */
        private String unit() {
            return adUnitId.substring(adUnitId.indexOf('/') + 1);
        }

        @Override
        public String getHeadline() {
            return "Ad " + unit();
        }

        @Override
        public String getBody() {
            return "Served by " + responseInfo.getLoadedAdapterResponseInfo().getAdSourceName() + " for " + adUnitId;
        }

        @Override
        public String getCallToAction() {
            return new String[] {"Install", "Open", "Learn more"}[Math.floorMod(adUnitId.hashCode(), 3)];
        }

        @Override
        public String getAdvertiser() {
            return "Advertiser " + unit();
        }

        @Override
        public String getStore() {
            return "Google Play";
        }

        @Override
        public Double getStarRating() {
            // Here the headline, advertiser, call to action, rating and colours all come from the
            // ad unit id, not from an advertiser. floorMod gives 0 to 20, so the rating runs from
            // 3.0 to 5.0.
            return 3.0 + Math.floorMod(adUnitId.hashCode(), 21) / 10.0;
        }

        @Override
        public Image getIcon() {
            return icon;
        }

        @Override
        public MediaContent getMediaContent() {
            return media;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
            paidListener = listener;
        }

        @Override
        public void destroy() {
            destroyed = true;
            paidListener = null;
        }

        @Override
        protected void recordImpression() {
            if (shown || destroyed) return;
            shown = true;
            MAIN.post(() -> {
                adListener.onAdImpression();
                if (paidListener != null) paidListener.onPaidEvent(value);
            });
        }

        @Override
        protected void recordClick() {
            if (!destroyed) adListener.onAdClicked();
        }
    }

    /** A still image of the given colour and aspect ratio. */
    private static final class ImageContent implements MediaContent {
        private final Drawable image;
        private final float aspectRatio;

        ImageContent(int colour, float aspectRatio) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(colour);
            d.setSize(Math.round(90 * aspectRatio), 90);
            this.image = d;
            this.aspectRatio = aspectRatio;
        }

        @Override
        public boolean hasVideoContent() {
            return false;
        }

        @Override
        public float getAspectRatio() {
            return aspectRatio;
        }

        @Override
        public float getDuration() {
            return 0f;
        }

        @Override
        public VideoController getVideoController() {
            return new VideoController();
        }

        @Override
        public Drawable getMainImage() {
            return image;
        }
    }
}
