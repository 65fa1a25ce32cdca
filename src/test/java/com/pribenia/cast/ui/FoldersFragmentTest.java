package com.pribenia.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoldersFragmentTest {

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

        assertEquals("/sdcard/DCIM", adapter.getItem(0));
        assertEquals("/sdcard/Movies", adapter.getItem(1));
        grid.performItemClick(null, 1, 1);
        assertEquals(2, adapter.getCount());
        assertEquals("/sdcard/Movies/b.mkv", adapter.getItem(1));

        assertTrue(fragment.onBackPressed());
        assertEquals(2, adapter.getCount());
        assertFalse(fragment.onBackPressed());
    }
}
