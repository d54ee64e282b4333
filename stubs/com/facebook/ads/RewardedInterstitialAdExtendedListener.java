// Stand-in for the Meta Audience Network SDK (can't be had here): a rewarded interstitial's events, with the end of its activity.
package com.facebook.ads;

public interface RewardedInterstitialAdExtendedListener extends RewardedInterstitialAdListener {
    void onRewardedInterstitialActivityDestroyed();
}
