package com.pribenia.cast.castlib;

/**
 * What the cast manager asks of the application (ChromecastApplication implements it):
 * stop the running transcode, refresh the transcoding notification, and whether rewinding is off.
 */
public interface TranscodingCallbacks {
    void killTranscoding();

    void refresh();

    boolean isRewindingDisabled();
}
