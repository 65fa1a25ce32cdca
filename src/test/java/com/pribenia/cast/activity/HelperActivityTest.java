/*
 * Checks what HelperActivity does when started with DO=kill: files are placed in the movie folder,
 * the activity is started, and the test checks which files remain. With the "keep files" setting
 * off, the .mp4 and .aac are deleted and the .ts stays; with it on, all three stay. It also checks
 * that opening the transcoding from the notification after FfmpegActivity has finished starts
 * MainActivity.
 */
package com.pribenia.cast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pribenia.cast.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The transcoding notification's stop button: the transcoding ends and its files go, unless they are to be kept. */
@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest {

    /**
     * createNewFile returns false for an existing file, so the assertion requires each of the
     * three to be absent beforehand.
     */
    private static File[] leftovers(Context context) throws Exception {
        File folder = StorageUtils.getMovieFolder(context);
        File[] files = {new File(folder, "movie.mp4"), new File(folder, "track.aac"), new File(folder, "movie_0.ts")};
        for (File f : files) {
            assertTrue(f.createNewFile());
        }
        return files;
    }

    private static void stop() {
        // setup() runs onCreate with the DO=kill extra, which is where the stop takes effect.
        Robolectric.buildActivity(HelperActivity.class, new Intent().putExtra("DO", "kill")).setup();
    }

    @Test
    public void stopDeletesTheTranscodedFilesUnlessTheSettingKeepsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle(); // the transcoding service binds
        File[] files = leftovers(context);

        stop();
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());

        // commit() writes synchronously, so the setting is in place before the next stop reads it.
        context.getSharedPreferences("sharedPSettings", 0).edit().putBoolean("keep files", true).commit();
        // The .ts survived the first stop; it is removed so leftovers() can create all three
        // again.
        files[2].delete();
        files = leftovers(context);
        stop();
        // All three are kept, on the condition that the folder holds nothing else.
        assertEquals(3, StorageUtils.getMovieFolder(context).listFiles().length);
    }

    @Test
    public void openingTheTranscodingAfterFfmpegActivityFinishedShowsTheMainScreen() {
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class,
                new Intent().putExtra("NotificationMessage", "open_ffmpeg")).setup().get();
        // getNextStartedActivity returns the intent the activity started, here the one for
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(helper).getNextStartedActivity().getComponent().getClassName());
    }
}
