package com.pribenia.cast.explorer.image;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pribenia.cast.explorer.common.loader.ExplorerLoader;

/** The device's images, filtered by "FILTER_STR". */
public class ImageLoader extends ExplorerLoader {
    public static final Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public ImageLoader(Context context, Bundle args) {
        super(context, args, CONTENT_URI);
    }
}
