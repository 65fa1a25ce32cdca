package com.fenveto;

/** Plays a VAST ad's media somewhere other than this screen, such as the cast device. */
public interface ExternalVastPlayback {
    /**
     * Plays mediaUrl, the media file of the ad (clickUrl its click-through page, may be null), and
     * tells listener how it went.
     */
    void playVast(String mediaUrl, String clickUrl, Listener listener);

    interface Listener {
        void onVastComplete();

        void onVastClick();

        void onVastError(String message);
    }
}
