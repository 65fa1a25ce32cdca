package com.pribenia.cast.ui;

import android.app.Activity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.pribenia.cast.activity.base.CastCallbacks;
import com.pribenia.cast.utils.CastUtils;

import java.io.File;
import java.util.List;

import jcifs.smb.SmbFile;

/**
 * Shows a picture on the TV: the one at the given index of a list of local files, SMB files or
 * addresses. Local and SMB files are served to the device by the app's servers.
 */
public class ChooserLauncher {
    private static final ChooserLauncher instance = new ChooserLauncher();

    public static ChooserLauncher getInstance() {
        return instance;
    }

    public void show(Activity activity, String title, int index, List<?> items) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        Object item = items.get(index);
        MediaInfo mediaInfo;
        if (item instanceof File) {
            mediaInfo = CastUtils.buildMediaInfo((File) item, null);
        } else {
            String url = item instanceof SmbFile ? CastUtils.serveSmb((SmbFile) item) : String.valueOf(item);
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
            metadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaInfo = new MediaInfo.Builder(url)
                    .setContentType(CastUtils.mimeType(url))
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .build();
        }
        ((CastCallbacks) activity).castMedia(mediaInfo);
    }
}
