// Stand-in for the Vungle SDK's VunglePub (com.vungle.publisher): no ad service; an initialized,
// resumed SDK always has an ad, and playing it reports start, a full view and the end on the main thread.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private final List<EventListener> listeners = new ArrayList<>();
    private String appId;
    private boolean resumed;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void addEventListeners(EventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public boolean isAdPlayable() {
        return appId != null && resumed;
    }

    public void playAd() {
        final boolean playable = isAdPlayable();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : new ArrayList<>(listeners)) {
                    if (!playable) {
                        l.onAdUnavailable("Not playable");
                        continue;
                    }
                    l.onAdStart();
                    l.onVideoView(true, 0, 0);
                    l.onAdEnd(false);
                }
            }
        });
    }
}
