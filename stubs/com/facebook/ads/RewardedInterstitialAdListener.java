// Stand-in for the Meta Audience Network SDK (can't be had here): what a rewarded interstitial reports.
package com.facebook.ads;

public interface RewardedInterstitialAdListener extends AdListener {
    void onRewardedInterstitialCompleted();

    void onRewardedInterstitialClosed();
}
