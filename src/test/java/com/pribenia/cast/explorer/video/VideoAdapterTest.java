/*
 * Robolectric tests of VideoAdapter on rows from a fake media store. The first loads two videos
 * through VideoLoader, binds one holder per row, and checks the title, extension, duration and
 * item width. The second only checks that a pane too narrow for one tile still shows a single
 * column.
 */
package com.pribenia.cast.explorer.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.common.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VideoAdapterTest {

    @Test
    public void eachVideoShowsItsNameExtensionAndDuration() {
        TestMediaStore store = TestMediaStore.install();
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/Holiday.mp4", 5490000);
        store.add(VideoLoader.CONTENT_URI, "/sdcard/Movies/clip.final.mkv", 0);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // loadInBackground runs on the test thread, so no loader manager is involved.
        VideoAdapter adapter = new VideoAdapter(activity,
                new VideoLoader(activity, null).loadInBackground().cursor, null);
        adapter.setItemSize(300);

        // One holder per row, each bound to its own position, as a list showing every row would
        // use them.
        VideoAdapter.VideoViewHolder[] holders = new VideoAdapter.VideoViewHolder[adapter.getItemCount()];
        for (int i = 0; i < holders.length; i++) {
            holders[i] = (VideoAdapter.VideoViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holders[i], i);
        }

        assertEquals(2, holders.length);
        // Only the last dot splits off the extension, so the title keeps the inner dot of
        // clip.final.
        assertEquals("clip.final", holders[0].videoItemTitleView.getText().toString());
        assertEquals("mkv", holders[0].extension.getText().toString());
        // A duration of 0 leaves the label invisible rather than showing a zero time.
        assertEquals(View.INVISIBLE, holders[0].videoDuration.getVisibility());
        assertEquals("Holiday", holders[1].videoItemTitleView.getText().toString());
        assertEquals("mp4", holders[1].extension.getText().toString());
        // 5490000 ms is 5490 s, which is 1 h 31 min 30 s.
        assertEquals("1:31:30", holders[1].videoDuration.getText().toString());
        // setItemSize(300) sets the width of each item's layout params.
        assertEquals(300, ((RecyclerView.LayoutParams) holders[1].itemView.getLayoutParams()).width);
    }

    @Test
    @Config(qualifiers = "w120dp")
    public void aPaneNarrowerThanOneTileShowsTheVideosInOneColumn() throws Exception {
        TestMediaStore.install().add(VideoLoader.CONTENT_URI, "/sdcard/Movies/Holiday.mp4", 5490000);
        CastScreen screen = new CastScreen(R.id.action_videos);
        screen.assertRows(1);
        screen.close();
    }
}
