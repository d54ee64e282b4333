// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): what an impression was of.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final String creativeId;

    ImpressionData(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getCreativeId() {
        return creativeId;
    }
}
