// Stand-in for the offers rings SDK's OffersRingController (com.orsdk.offersrings.ring): there is no offers
// service on this device, so the rings never load: show answers false and reload fails on the main thread.
package com.orsdk.offersrings.ring;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.orsdk.offersrings.appwall.RingConfig;
import com.orsdk.offersrings.appwall.RingErrorListener;
import com.orsdk.offersrings.appwall.RingLoadCallback;

import java.io.IOException;

public class OffersRingController {
    private final String spotId;

    public OffersRingController(String spotId, Context context) {
        this.spotId = spotId;
    }

    public void initFirstRing(Activity activity, RingConfig config, RingErrorListener errorListener) {
        Log.d("OffersRing", "first ring for " + spotId);
    }

    public void initSecondRing(Activity activity, RingConfig config, RingErrorListener errorListener) {
        Log.d("OffersRing", "second ring for " + spotId);
    }

    public boolean showFirstRing() {
        return false;
    }

    public boolean showSecondRing() {
        return false;
    }

    public void reload(Context context, final RingLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new IOException("No offers service for " + spotId));
            }
        });
    }

    public void retry(Activity activity) {
        Log.d("OffersRing", "retry " + spotId);
    }
}
