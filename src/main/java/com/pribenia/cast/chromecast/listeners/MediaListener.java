package com.pribenia.cast.chromecast.listeners;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.utils.Logger;

/** A media client listener that does nothing but log, for subclasses to override what they need. */
public class MediaListener implements RemoteMediaClient.Listener {
    private final boolean log;

    public MediaListener() {
        this(true);
    }

    /** @param log whether each update is logged */
    public MediaListener(boolean log) {
        this.log = log;
    }

    private void log(String update) {
        if (log) {
            Logger.debug("Remote media " + update + " updated");
        }
    }

    @Override
    public void onStatusUpdated() {
        log("status");
    }

    @Override
    public void onMetadataUpdated() {
        log("metadata");
    }

    @Override
    public void onQueueStatusUpdated() {
        log("queue status");
    }

    @Override
    public void onPreloadStatusUpdated() {
        log("preload status");
    }
}
