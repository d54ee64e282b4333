// Stand-in for the Meta Audience Network SDK (can't be had here): a rewarded interstitial loaded from a bid.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Nothing is shown here, unlike the Meta SDK, which opens a full-screen ad activity. The
 * impression, reward and close are all reported together in one post to the main looper, the
 * context is ignored, and the bid is never sent to a server but is itself taken as the ad.
 */
public class RewardedInterstitialAd implements Ad {
    /** How long a loaded ad may wait to be shown. */
    static final long TTL_MS = 60 * 60 * 1000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface RewardedInterstitialLoadAdConfig {
    }

    public interface RewardedInterstitialAdLoadConfigBuilder {
        RewardedInterstitialAdLoadConfigBuilder withAdListener(RewardedInterstitialAdListener listener);

        RewardedInterstitialAdLoadConfigBuilder withBid(String bidPayload);

        RewardedInterstitialLoadAdConfig build();
    }

    private final String placementId;
    private volatile RewardedInterstitialAdListener listener;
    private volatile String bid;
    private volatile long loadedAt = -1;
    private volatile boolean destroyed;

    public RewardedInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedInterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedInterstitialAdLoadConfigBuilder() {
            @Override
            public RewardedInterstitialAdLoadConfigBuilder withAdListener(RewardedInterstitialAdListener l) {
                listener = l;
                return this;
            }

            @Override
            public RewardedInterstitialAdLoadConfigBuilder withBid(String bidPayload) {
                bid = bidPayload;
                return this;
            }

            @Override
            public RewardedInterstitialLoadAdConfig build() {
                return new RewardedInterstitialLoadAdConfig() {
                };
            }
        };
    }

    /** Answers once on the main looper: the bid's payload is the ad, an empty one is no fill. */
    public void loadAd(RewardedInterstitialLoadAdConfig config) {
        String payload = bid;
        MAIN.post(() -> {
            RewardedInterstitialAdListener l = listener;
            if (destroyed || l == null) return;
            if (payload == null || payload.trim().isEmpty()) {
                l.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill for placement " + placementId));
                return;
            }
            loadedAt = SystemClock.elapsedRealtime();
            l.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0 && !destroyed;
    }

    public boolean isAdInvalidated() {
        return SystemClock.elapsedRealtime() - loadedAt > TTL_MS;
    }

    /** Plays once on the main looper: the impression, the watched ad's reward, then its activity closes. */
    public boolean show() {
        if (!isAdLoaded() || isAdInvalidated()) return false;
        loadedAt = -1;
        MAIN.post(() -> {
            RewardedInterstitialAdListener l = listener;
            if (destroyed || l == null) return;
            l.onLoggingImpression(this);
            l.onRewardedInterstitialCompleted();
            l.onRewardedInterstitialClosed();
            if (l instanceof RewardedInterstitialAdExtendedListener) {
                ((RewardedInterstitialAdExtendedListener) l).onRewardedInterstitialActivityDestroyed();
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
