// Stand-in for the Digital Turbine (Fyber Marketplace) SDK (can't be had here): a spot loads one bid's markup into its unit controller.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * No request is made and no markup is rendered here, unlike the DT Exchange SDK, which loads the
 * bid's markup into the ad. Any non-blank markup succeeds at once after init, and the creative id
 * is made from the markup's hash rather than given by the ad response.
 */
public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot spot, InneractiveErrorCode errorCode);
    }

    /** A native request is answered with the ad's content. */
    public interface NativeAdRequestListener extends RequestListener {
        void onInneractiveSuccessfulNativeAdRequest(InneractiveAdSpot spot, NativeAdContent content);

        @Override
        default void onInneractiveSuccessfulAdRequest(InneractiveAdSpot spot) {
        }
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private volatile RequestListener requestListener;
    private volatile String markup;
    private volatile boolean ready;
    private volatile boolean destroyed;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        unitControllers.add(controller);
        if (controller instanceof InneractiveFullscreenUnitController) {
            ((InneractiveFullscreenUnitController) controller).spot = this;
        }
    }

    public RequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    /** Answers once on the main looper: the markup is the ad, an empty one is no fill; nothing before init. */
    public void loadAd(String adMarkup) {
        MAIN.post(() -> {
            RequestListener listener = requestListener;
            if (destroyed || listener == null) return;
            if (InneractiveAdManager.appId == null) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
            } else if (adMarkup == null || adMarkup.trim().isEmpty()) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            } else if (getSelectedUnitController() instanceof NativeAdUnitController) {
                NativeAdContent content = NativeAdContent.parse(this, adMarkup);
                if (content == null) {
                    listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.SERVER_INVALID_RESPONSE);
                } else if (listener instanceof NativeAdRequestListener) {
                    ((NativeAdRequestListener) listener).onInneractiveSuccessfulNativeAdRequest(this, content);
                }
            } else {
                markup = adMarkup;
                ready = true;
                listener.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return unitControllers.isEmpty() ? null : unitControllers.get(0);
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        requestListener = null;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    String markup() {
        return markup;
    }

    /** The creative is known by its markup. */
    String creativeId() {
        return "cr-" + Integer.toHexString(markup.hashCode());
    }

    /** A full-screen ad plays once. */
    void shown() {
        ready = false;
    }
}
