/*
 * Adapts the VunglePub SDK to BaseAd. initSdk gets the VunglePub singleton, initializes it with
 * the configured appId and resumes it; any failure becomes an AdException, which Lombok's
 * SneakyThrows passes on without a throws clause. onRequest registers a single event listener that
 * turns SDK events into BaseAd triggers, while the resume and pause calls are forwarded to the SDK
 * and onDestroy drops the listener. Readiness and playback come straight from isAdPlayable and
 * playAd.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class VungleAdWrapper extends BaseAd {

    private VunglePub vunglePub;
    protected String appId;
    /**
     * Prevents a second listener from being registered; onDestroy resets it so that the next
     * request adds a new one.
     */
    private boolean listenerAdded;


    public VungleAdWrapper(Context context) {
        super(context);
    }

    protected final boolean parseConfig(JSONObject config) {
        boolean res = false;

        if (loadConfig(config, "vungle", "vungle")) {
            try {

                appId = JsonConfigReader.getString(config, "appId", null);
                res = true;
            } catch (JsonConfigReader.MissingConfigException ex) {
                res = false;
            }
        }

        return res;
    }

    @SneakyThrows
    @Override
    protected final void initSdk(Activity activity) {

        try {
            vunglePub = VunglePub.getInstance();
            vunglePub.init(activity, appId);
            vunglePub.onResume();
            initialized = true;
        } catch (Exception e) {
            // Only this message reaches the caller; the caught exception is not attached.
            throw new AdException("Error initializing sdk");
        }

    }

    @Override
    protected final void onResume(Activity activity) {
        if(vunglePub != null)
            vunglePub.onResume();
    }

    @Override
    protected final void onPause(Activity activity) {
        if(vunglePub != null)
            vunglePub.onPause();

    }

    @Override
    protected final void onDestroy(Activity activity) {

        super.onDestroy(activity);
        if(vunglePub != null) {
            // Clearing the SDK's listeners together with listenerAdded keeps the two in step, so
            // the next onRequest registers exactly one listener again.
            vunglePub.clearEventListeners();
            listenerAdded = false;
        }

    }

    @Override
    protected final void onRequest(Context context) {

        if (vunglePub != null && !listenerAdded) {
            // A listener is added only once vunglePub exists. Before initSdk nothing is
            // registered, so no callbacks follow. Later requests keep the first listener until
            // onDestroy clears it.
            listenerAdded = true;
            vunglePub.addEventListeners(new EventListener() {
                @Override
                public final void onAdStart() {
                    triggerAdStart();
                }

                @Override
                public final void onAdEnd(boolean wasCallToActionClicked) {
                    // A call-to-action click is reported before the close, so the click event
                    // comes first.
                    if (wasCallToActionClicked) {
                        triggerAdClick();
                    }
                    triggerAdClose();
                }

                @Override
                public final void onAdUnavailable(String reason) {

                    // Only the first character of the reason picks the outcome. N reports the ad
                    // unavailable, V gives an init error with the flag true, and A, E or O give
                    // one with the flag false. An empty reason, or any other first character, is
                    // ignored.
                    if (reason != null && !reason.isEmpty()) {
                        char code = reason.charAt(0);
                        switch (code) {
                            case 'N':
                                triggerAdUnavailable();
                                break;
                            case 'V':
                                triggerAdInitError(reason, true);
                                break;
                            case 'A':
                            case 'E':
                            case 'O':
                                triggerAdInitError(reason, false);
                                break;
                        }
                    }

                }

                @Override
                public final void onVideoView(boolean completed, int watchedMillis, int videoDurationMillis) {
                    // Completion is reported only when the SDK says the video was fully viewed.
                    if(completed) {
                        triggerAdComplete();
                    }
                }

                @Override
                public final void onAdPlayableChanged(boolean isAdPlayable) {
                }
            });
        }

    }

    @Override
    protected final boolean isReady() {
        // Readiness is asked of the SDK on every call, with no local flag kept.
        return vunglePub != null && vunglePub.isAdPlayable();
    }

    @Override
    protected final void showAd(PlayAdListener listener) {
        if(vunglePub != null) {
            vunglePub.playAd();
        } else {
            // Calling showAd before initSdk has created vunglePub reports a playback error instead
            // of throwing.
            triggerAdPlaybackError("VunglePub instance is null");

        }
    }

}
