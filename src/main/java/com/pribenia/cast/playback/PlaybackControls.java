package com.pribenia.cast.playback;

/** Play, pause and stop requests for the ad playing on the cast device. */
public interface PlaybackControls {
    void onPlayRequested();

    void onStopRequested();

    void onPauseRequested();
}
