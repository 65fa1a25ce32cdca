package com.pribenia.cast.castlib.player;

import android.graphics.Bitmap;

/**
 * The cast player screen as its player (CastPlayer) drives it.
 */
public interface CastControllerView {

    void showLoading(boolean show);

    void setLiveMode(boolean isLive);

    /** 4 disables the captions button. */
    void updateCaptionsState(int state);

    void onBufferProgress(int progress, int totalDuration);

    /** A MediaStatus player state. */
    void setPlaybackStatus(int state);

    void updateProgress(int progressMillis, int durationMillis);

    void setPoster(Bitmap bitmap);

    void setTitle(String title);

    void setSubtitle(String subtitle);

    /** 2 is a live stream. */
    void setStreamType(int streamType);

    void setControlsVisible(boolean isVisible);

    void closeActivity();

    void onConnectionState(int state);
}
