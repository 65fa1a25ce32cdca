package com.pribenia.cast.ui.dialog.metadata;

import com.google.android.gms.cast.MediaInfo;

public interface MovieMetadataListener {
    /** On the main thread, with the media to cast. */
    void onMovieMetadataLoaded(MediaInfo mediaInfo);
}
