package com.pribenia.cast.utils.server;

import com.google.android.gms.cast.MediaQueueItem;

/** Holds the queue item that is being cast, so that it can be loaded again after an ad. */
public class MediaQueueHelper {
    private static MediaQueueItem queueItem;

    public static synchronized void setQueueItem(MediaQueueItem item) {
        queueItem = item;
    }
}
