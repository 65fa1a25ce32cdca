/*
 * Robolectric test of the queue screen against a cast session prepared by helpers from
 * ExpandedControlsActivityTest. setUp starts a content server and selects a cast device, and
 * tearDown stops the server. The test queues three titles and opens QueueListViewActivity from the
 * playlist button. It then jumps to an item, moves one up, removes one and clears the queue. After
 * each step it compares the device's queue with the rows shown.
 */
package com.pribenia.cast.queue.ui;

import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.idle;
import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.playQueue;
import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.chromecast.ExpandedControlsActivity;
import com.pribenia.cast.explorer.common.CastScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueListViewActivityTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = CastScreen.contentServer();
        CastScreen.selectCastDevice();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Titles in the order of the client's current media status.
     */
    private static List<String> deviceQueue(RemoteMediaClient client) {
        List<String> titles = new ArrayList<>();
        for (MediaQueueItem item : client.getMediaStatus().getQueueItems()) titles.add(item.getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
        return titles;
    }

    /**
     * Asks the adapter for a fresh view per position, so the titles reflect the adapter's data
     * without a layout pass.
     */
    private static List<String> shown(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.queue_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void thePlaylistButtonOpensTheQueueToJumpMoveRemoveAndClear() throws Exception {
        RemoteMediaClient client = playQueue(server, "a", "b", "c");
        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get();
        // The button at slot 3 opens the queue. The intent is taken from the application shadow
        // and used to build the activity.
        controls.getButtonImageViewAt(3).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QueueListViewActivity.class.getName(), intent.getComponent().getClassName());

        QueueListViewActivity playlist = Robolectric.buildActivity(QueueListViewActivity.class, intent).setup().get();
        ListView list = playlist.findViewById(R.id.queue_list);
        assertEquals(List.of("a", "b", "c"), shown(list));

        // Position 2 is c; the client must then report playing c.
        list.performItemClick(null, 2, 2);
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("c", client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));

        // Moving b (index 1) up swaps it with a, giving b, a, c.
        list.getAdapter().getView(1, null, list).findViewById(R.id.queue_up).performClick();
        idle(0);
        assertEquals(List.of("b", "a", "c"), deviceQueue(client));
        assertEquals(List.of("b", "a", "c"), shown(list));

        // Index 0 is now b, so removing it leaves a, c.
        list.getAdapter().getView(0, null, list).findViewById(R.id.queue_remove).performClick();
        idle(0);
        assertEquals(List.of("a", "c"), deviceQueue(client));
        assertEquals(List.of("a", "c"), shown(list));

        // Clearing leaves no rows and the player idle.
        shadowOf(playlist).clickMenuItem(R.id.action_clear_queue);
        idle(0);
        assertEquals(0, list.getCount());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, client.getPlayerState());
    }
}
