package com.pribenia.cast.explorer.audio;

import android.database.Cursor;
import android.provider.MediaStore.Audio;

/** An audio row of the MediaStore; duration in milliseconds. */
public class AudioItem {
    public final String path;
    public final String title;
    public final String artist;
    public final long duration;

    public AudioItem(Cursor cursor) {
        path = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
        title = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.TITLE));
        artist = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.ARTIST));
        duration = cursor.getLong(cursor.getColumnIndexOrThrow(Audio.Media.DURATION));
    }
}
