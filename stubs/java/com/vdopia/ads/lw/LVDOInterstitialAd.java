// Stand-in for the Vdopia SDK's LVDOInterstitialAd (com.vdopia.ads.lw): no ad service; a request with an
// api key receives an ad (one without fails as INVALID_REQUEST), and show presents and dismisses it.
// Callbacks come on the main thread.
package com.vdopia.ads.lw;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class LVDOInterstitialAd extends LVDOAd {
    private final String apiKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LVDOAdListener listener;
    private boolean ready;

    public LVDOInterstitialAd(Activity activity, String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAdListener(LVDOAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final LVDOAdRequest request) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Log.d("Vdopia", "request for " + request.appBundle + " located " + (request.location != null));
                if (TextUtils.isEmpty(apiKey)) {
                    listener.onFailedToReceiveAd(LVDOInterstitialAd.this, LVDOAdRequest.LVDOErrorCode.INVALID_REQUEST);
                } else {
                    ready = true;
                    listener.onReceiveAd(LVDOInterstitialAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPresentScreen(LVDOInterstitialAd.this);
                listener.onDismissScreen(LVDOInterstitialAd.this);
            }
        });
    }
}
