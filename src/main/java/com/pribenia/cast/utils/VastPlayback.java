/*
 * Wraps the cast-device ad playback for one screen. playVast shows the ad controls, hides them
 * again when the ad ends or fails, and passes each event on to the caller's listener. show()
 * reports a click and opens the ad's page, and the activity's resume and pause become play and
 * pause on the device.
 */
package com.pribenia.cast.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pribenia.cast.utils.ads.TvPlaybackController;

/**
 * FfmpegActivity's VAST playback: the ad plays on the cast device while the ad controls (the
 * container) show; show() opens the ad's page.
 */
public class VastPlayback extends TvPlaybackController {
    private final Activity activity;
    private final View container;
    private String clickUrl;
    private Listener listener;

    public VastPlayback(Activity activity, View container) {
        super(activity);
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void playVast(String mediaUrl, String clickUrl, final Listener listener) {
        // Kept for show(), which needs both the page address and the listener to report the click.
        this.clickUrl = clickUrl;
        this.listener = listener;
        container.setVisibility(View.VISIBLE);
        super.playVast(mediaUrl, clickUrl, new Listener() {
            @Override
            public void onVastComplete() {
                container.setVisibility(View.GONE);
                listener.onVastComplete();
            }

            @Override
            public void onVastClick() {
                listener.onVastClick();
            }

            @Override
            public void onVastError(String message) {
                container.setVisibility(View.GONE);
                listener.onVastError(message);
            }
        });
    }

    /**
     * Does nothing until playVast has given a click URL.
     */
    public void show() {
        if (clickUrl != null) {
            listener.onVastClick();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        }
    }

    public void onActivityResume() {
        resume();
    }

    public void onActivityPause() {
        suspend();
    }
}
