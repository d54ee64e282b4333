// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): what renders a spot's ad.
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {
    class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }
}
