package com.pribenia.cast.explorer.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pribenia.cast.explorer.common.loader.ExplorerLoader;

/** The device's audio files, filtered by "FILTER_STR". */
public class AudioLoader extends ExplorerLoader {
    public static final Uri CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public AudioLoader(Context context, Bundle args) {
        super(context, args, CONTENT_URI);
    }
}
