// Stand-in for the Pangle SDK (can't be had here): what every ad request carries, the bid's ad string.
package com.bytedance.sdk.openadsdk.api;

public class PAGRequest {
    private String adString;

    public String getAdString() {
        return adString;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
