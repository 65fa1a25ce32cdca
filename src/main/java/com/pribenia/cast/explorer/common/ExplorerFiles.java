package com.pribenia.cast.explorer.common;

import android.provider.MediaStore;

import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.ChromecastApplication;

import org.apache.commons.io.FilenameUtils;

public final class ExplorerFiles {
    private ExplorerFiles() {
    }

    /** "clip.final.mp4" gives "mp4"; a name without a dot gives "". */
    public static String extensionOf(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    public static String removeExtension(String fileName) {
        return FilenameUtils.removeExtension(fileName);
    }

    /** Whether a path is an http(s) or smb URL rather than a file on the device. */
    public static boolean isNetworkPath(String path) {
        String p = path.toLowerCase();
        return p.startsWith("http://") || p.startsWith("https://") || p.startsWith("smb://");
    }

    /** The item's state changed (its transcoding went on): the video lists read it again. */
    public static void refreshItem(CacheVideoItem item) {
        if (item != null) {
            ChromecastApplication.getAppContext().getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
    }
}
