/*
 * Ties an OfferLoader and one shared ImpressionManager to up to two OfferPopups, a primary and a
 * secondary. Each start method builds its popup once, then asks the loader to fetch offers into
 * it. The matching show method works only after that start call has run, since the popup field is
 * null before.
 */
package com.e.b.remote;

import android.content.Context;

import com.e.b.decoration.OfferConfig;
import com.e.b.decoration.OfferListener;
import com.e.b.decoration.OfferPopup;
import com.e.b.impression.ImpressionManager;
import com.offerwall.sdk.util.LoadPriority;

public class OffersManager {

    private OfferLoader loader;
    private Context context;
    private OfferPopup primaryPresenter;
    private OfferPopup secondaryPresenter;
    private ImpressionManager impressionManager;
    private String deviceId;
    private String placementId;

    public OffersManager(String placementId, Context context) {
        this(placementId, LoadPriority.NORMAL, context);
    }

    public OffersManager(String placementId, LoadPriority loadPriority, Context context) {
        this.placementId = placementId;
        this.context = context;
        // Both branches build the same loader with a DefaultClientHook.
        if (loadPriority == LoadPriority.NORMAL) {
            loader = new OfferLoader(this.placementId, new DefaultClientHook());
        } else {
            loader = new OfferLoader(this.placementId, new DefaultClientHook());
        }
        impressionManager = new ImpressionManager();
    }

    /**
     * Looks the id up once and reuses it, so both popups get the same value.
     */
    private String getDeviceId(Context context) {
        if (deviceId == null) {
            deviceId = DeviceIdProvider.getDeviceId(context);
        }
        return deviceId;
    }

    public void start(Context context, OfferConfig config, final OfferListener listener) {
        // A second call does nothing, even with a different config or listener.
        if (primaryPresenter != null) {
            return;
        }
        primaryPresenter = new OfferPopup(context, config, listener, impressionManager, getDeviceId(context), placementId);
        loader.loadOffers(context, primaryPresenter, config, listener);
    }

    public void show() {
        primaryPresenter.show();
    }

    public void startSecondary(Context context, OfferConfig config, final OfferListener listener) {
        if (secondaryPresenter != null) {
            return;
        }
        secondaryPresenter = new OfferPopup(context, config, listener, impressionManager, getDeviceId(context), placementId);
        loader.loadOffers(context, secondaryPresenter, config, listener);
    }

    public void showSecondary() {
        secondaryPresenter.show();
    }
}
