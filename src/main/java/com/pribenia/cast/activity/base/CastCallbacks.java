package com.pribenia.cast.activity.base;

import com.google.android.gms.cast.MediaInfo;
import com.pribenia.cast.utils.CacheVideoItem;

/** What a screen that casts can be asked to cast. */
public interface CastCallbacks {
    void castMedia(MediaInfo mediaInfo);

    void castHttp(CacheVideoItem videoItem);

    void castTranscodedHttp(CacheVideoItem videoItem);

    void tryShowVideoCastDialog(CacheVideoItem item);

    void castFilePath(String filePath);
}
