// Stand-in for the Bigo Ads SDK (can't be had here): what every loaded ad holds and how a full-screen one plays.
package sg.bigo.ads.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class LoadedAd {
    /** How long a loaded ad may wait to be shown. */
    static final long TTL_MS = 60 * 60 * 1000L;

    final String bid;
    private final String creativeId;
    private final long loadedAt = SystemClock.elapsedRealtime();
    protected volatile AdInteractionListener listener;

    LoadedAd(String slotId, String bid) {
        this.bid = bid;
        creativeId = "cr-" + Integer.toHexString((slotId + bid).hashCode());
    }

    public String getCreativeId() {
        return creativeId;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadedAt > TTL_MS;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
    }

    /** On the main looper: opened, impression, the user's click, the reward where earned, closed. */
    void play(Activity activity, boolean rewarded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdInteractionListener l = listener;
            if (l == null) return;
            if (activity.isFinishing()) {
                l.onAdError(new AdError(2005, "activity is finishing"));
                return;
            }
            l.onAdOpened();
            l.onAdImpression();
            l.onAdClicked();
            if (rewarded) ((RewardAdInteractionListener) l).onAdRewarded();
            l.onAdClosed();
        });
    }
}
