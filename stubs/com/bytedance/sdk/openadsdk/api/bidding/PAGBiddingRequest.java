// Stand-in for the Pangle SDK (can't be had here): what a bidding token is asked for.
package com.bytedance.sdk.openadsdk.api.bidding;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;

public class PAGBiddingRequest {
    private String adxId;
    private String slotId;
    private PAGBannerSize bannerSize;

    public void setAdxId(String adxId) {
        this.adxId = adxId;
    }

    public String getAdxId() {
        return adxId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setBannerSize(PAGBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public PAGBannerSize getBannerSize() {
        return bannerSize;
    }
}
