// Stand-in for the AdColony 2 SDK's AdColonyVideoAd (com.jirbo.adcolony): ready once its zone is configured;
// show reports the start and then the finished attempt on the main thread.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd {
    private final String zoneId;
    private AdColonyAdListener listener;

    public AdColonyVideoAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isReady() {
        return AdColony.zones.contains(zoneId) && !AdColony.paused;
    }

    public void show() {
        final boolean ready = isReady();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                noFill = !ready;
                shown = ready;
                if (listener == null) {
                    return;
                }
                if (ready) {
                    listener.onAdColonyAdStarted(AdColonyVideoAd.this);
                }
                listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
            }
        });
    }
}
