// Stand-in for the InMobi SDK (can't be had here): the events each ad kind reports; every one defaults to nothing.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.InMobiNative

abstract class BannerAdEventListener {
    open fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdDisplayed(ad: InMobiBanner) {}
    open fun onAdDismissed(ad: InMobiBanner) {}
    open fun onAdImpression(ad: InMobiBanner) {}
    open fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>?) {}
    open fun onRewardsUnlocked(ad: InMobiBanner, rewards: Map<Any, Any>?) {}
    open fun onUserLeftApplication(ad: InMobiBanner) {}
}

abstract class InterstitialAdEventListener {
    open fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdWillDisplay(ad: InMobiInterstitial) {}
    open fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdDisplayFailed(ad: InMobiInterstitial) {}
    open fun onAdImpression(ad: InMobiInterstitial) {}
    open fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {}
    open fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>?) {}
    open fun onUserLeftApplication(ad: InMobiInterstitial) {}
    open fun onAdDismissed(ad: InMobiInterstitial) {}
}

abstract class NativeAdEventListener {
    open fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiNative, status: InMobiAdRequestStatus) {}
    open fun onAdImpression(ad: InMobiNative) {}
    open fun onAdClicked(ad: InMobiNative) {}
    open fun onUserWillLeaveApplication(ad: InMobiNative) {}
    open fun onAdFullScreenDisplayed(ad: InMobiNative) {}
    open fun onAdFullScreenDismissed(ad: InMobiNative) {}
}
