package com.pribenia.cast.utils;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.File;
import java.util.List;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static MediaQueueItem[] toArray(List<MediaQueueItem> queue) {
        return queue.toArray(new MediaQueueItem[0]);
    }

    /** "/sdcard/Movies/a.mp4" gives "a.mp4". */
    public static String getName(String path) {
        return new File(path).getName();
    }

    /** Whether the receiver holds a media item (playing, paused or buffering). */
    public static boolean isMediaLoaded(RemoteMediaClient client) {
        return client.getMediaInfo() != null;
    }

    /** A label from a file name without extension: "My_holiday.2016" gives "My holiday 2016". */
    public static String formatName(String name) {
        return name.replaceAll("[._]+", " ").trim();
    }
}
