/*
 * Serves the MediaStore authority inside Robolectric from an in-memory SQLite database, so screens
 * that read MediaStore see the rows the tests add. install registers the provider, and its
 * onCreate creates one table each for video, audio and images with the same schema. add fills in a
 * row's path, display name, title, artist and duration and inserts it. query and insert choose the
 * table from the URI's second path segment, while getType, delete and update do nothing.
 */
package com.pribenia.cast.explorer.common;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/** The device's MediaStore for tests: one SQLite table each for video, audio and images. */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static TestMediaStore install() {
        // Robolectric creates the provider, calls its onCreate and registers it under
        // MediaStore.AUTHORITY, so resolvers in the test reach this instance.
        return Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a file under the given MediaStore table, e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI. */
    public void add(Uri table, String path, long durationMs) {
        String name = new File(path).getName();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, path);
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Removes the last dot and everything after it: "Holiday song.mp3" becomes "Holiday song"
        // and "a.tar.gz" becomes "a.tar". A name without a dot stays whole.
        v.put(MediaStore.MediaColumns.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        // Every row gets the artist "Artist", including image and video rows.
        v.put(MediaStore.Audio.AudioColumns.ARTIST, "Artist");
        v.put(MediaStore.MediaColumns.DURATION, durationMs);
        insert(table, v);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database, so the rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        for (String t : new String[]{"video", "audio", "images"}) {
            // The column names match the values of the MediaStore constants that add uses.
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, artist TEXT, duration INTEGER)");
        }
        return true;
    }

    private static String table(Uri uri) {
        // Index 1 of the path is the table name: a path such as /external/audio/media yields
        // "audio".
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the row id that db.insert returns, which is -1 when the insert fails.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
