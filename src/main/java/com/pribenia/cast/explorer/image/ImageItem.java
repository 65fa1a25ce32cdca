package com.pribenia.cast.explorer.image;

import android.database.Cursor;
import android.provider.MediaStore;

/** An image row of the MediaStore. */
public class ImageItem {
    public final String path;

    public ImageItem(Cursor cursor) {
        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    }
}
