/*
 * Robolectric test of VideoLoader's name filter on a fake media store. names() runs one load with
 * the filter and content URI in a Bundle, asserts there is no error, and returns the display names
 * in cursor order.
 */
package com.pribenia.cast.explorer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.pribenia.cast.explorer.common.TestMediaStore;
import com.pribenia.cast.explorer.common.loader.ExplorerLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {

    private static List<String> names(String filter) {
        Bundle args = new Bundle();
        args.putString("FILTER_STR", filter);
        args.putParcelable("EXTERNAL_CONTENT_URI", VideoLoader.CONTENT_URI);
        // The load runs synchronously on the test thread. The error is checked before the cursor
        // is read.
        ExplorerLoader.LoadResult result = new VideoLoader(RuntimeEnvironment.getApplication(), args).loadInBackground();
        assertNull(result.error);
        List<String> names = new ArrayList<>();
        try (Cursor c = result.cursor) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
            }
        }
        return names;
    }

    @Test
    public void searchTextKeepsTheVideosWhoseNameHoldsIt() {
        TestMediaStore store = TestMediaStore.install();
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/Holiday.mp4", 60000);
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/birthday party.mkv", 0);
        // This file sits under the audio URI, so it must stay out even though its name contains
        // holi.
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/Holiday song.mp3", 1000);

        assertEquals(List.of("birthday party.mkv", "Holiday.mp4"), names(null));
        // The match ignores case: holi finds Holiday.mp4 but not birthday party.mkv.
        assertEquals(List.of("Holiday.mp4"), names("holi"));
    }
}
