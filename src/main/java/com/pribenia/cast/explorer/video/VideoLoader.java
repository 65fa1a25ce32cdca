/*
 * Binds the shared explorer loader to MediaStore's external video collection and passes the
 * caller's arguments through unchanged.
 */
package com.pribenia.cast.explorer.video;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pribenia.cast.explorer.common.loader.ExplorerLoader;

/** The device's videos, filtered by "FILTER_STR". */
public class VideoLoader extends ExplorerLoader {
    public static final Uri CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public VideoLoader(Context context, Bundle args) {
        super(context, args, CONTENT_URI);
    }
}
