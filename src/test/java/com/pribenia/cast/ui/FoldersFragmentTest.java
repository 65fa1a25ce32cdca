/*
 * Robolectric tests of FoldersFragment. The first fills a fake media store with videos in two
 * folders, then checks the folder grid, drilling into a folder, and back navigation. The second
 * encodes a real two second clip with ffmpeg into a JUnit temp folder and opens the folders screen
 * through CastScreen. It checks that tapping the folder and then the clip makes the connected
 * device play it from a loopback URL.
 */
package com.pribenia.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.time.Duration;

import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.common.TestMediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoldersFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tappingAFolderListsItsVideosAndBackReturnsToTheFolders() {
        TestMediaStore store = TestMediaStore.install();
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/a.mp4", 0);
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/b.mkv", 0);
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/c.mp4", 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        FoldersFragment fragment = new FoldersFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GridView grid = fragment.getView().findViewById(R.id.folders_grid_view);
        ListAdapter adapter = grid.getAdapter();

        // Each folder appears once, although Movies holds two videos.
        assertEquals("/sdcard/DCIM", adapter.getItem(0));
        assertEquals("/sdcard/Movies", adapter.getItem(1));
        // Tapping Movies fills the same adapter with that folder's two videos, b.mkv at index 1.
        grid.performItemClick(null, 1, 1);
        assertEquals(2, adapter.getCount());
        assertEquals("/sdcard/Movies/b.mkv", adapter.getItem(1));

        // The first back leaves the folder and is consumed. The second has nothing left to undo
        // and returns false.
        assertTrue(fragment.onBackPressed());
        assertEquals(2, adapter.getCount());
        assertFalse(fragment.onBackPressed());
    }

    @Test
    public void aVideoTappedInAFolderIsPlayedByTheDevice() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        // lavfi testsrc generates a 2 s 160x120 test pattern. -y overwrites the empty file that
        // newFile created.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=160x120:rate=25", "-c:v", "libx264", "-y", clip.getPath()).start();
        assertEquals(0, ffmpeg.waitFor());
        // 2000 ms matches the 2 s clip.
        TestMediaStore.install().add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip.getPath(), 2000);
        CastScreen screen = new CastScreen(R.id.action_folders);
        try {
            screen.connect();
            GridView grid = screen.activity.findViewById(R.id.folders_grid_view);
            // The first tap opens the only folder, and the second taps its only video, also at
            // position 0.
            grid.performItemClick(null, 0, 0);
            grid.performItemClick(null, 0, 0);
            // The video starts 2 s after its metadata is looked up.
            CastScreen.until(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return screen.client().getMediaInfo() != null;
            });

            assertEquals("http://127.0.0.1:1235/clip.mp4", screen.playing().getContentId());
        } finally {
            // Closing in finally ends the screen even when an assertion fails.
            screen.close();
        }
    }
}
