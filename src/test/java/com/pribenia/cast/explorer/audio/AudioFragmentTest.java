/*
 * Tests the audio screen of MainActivity. setUp writes two 8 KB files into TestMediaStore's audio
 * table, each 180000 ms long, opens the screen through CastScreen and waits for two rows. The
 * tests cover a tap after connecting, a tap before connecting, a connection that comes too late,
 * and the search filter. tearDown closes the screen and the app's servers.
 */
package com.pribenia.cast.explorer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.common.TestMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CastScreen screen;

    @Before
    public void setUp() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        for (String name : new String[]{"Holiday song.mp3", "Rain.flac"}) {
            File file = tmp.newFile(name);
            // Each file gets 8192 zero bytes so that it exists on disk with a size.
            Files.write(file.toPath(), new byte[8192]);
            store.add(AudioLoader.CONTENT_URI, file.getPath(), 180000);
        }
        screen = new CastScreen(R.id.action_audio);
        screen.assertRows(2);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * Looks the fragment up through the platform fragment manager in the main container.
     */
    private AudioFragment fragment() {
        return (AudioFragment) screen.activity.getFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void aTappedTrackIsPlayedByTheDeviceFromTheFileServer() {
        screen.connect();
        screen.tap(0);

        MediaInfo media = screen.playing();
        // Port 1239 is one of the two ports CastScreen waits on. The space in the file name is
        // percent-encoded. The title is the file name without its extension and "Artist" is the
        // artist, both as TestMediaStore.add stores them.
        assertEquals("http://127.0.0.1:1239/Holiday%20song.mp3", media.getContentId());
        assertEquals("audio/mpeg", media.getContentType());
        assertEquals("Holiday song", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Artist", media.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
    }

    @Test
    public void aTrackTappedBeforeConnectingPlaysOnceTheDeviceConnects() {
        // A tap made while disconnected is held as the fragment's pending item; connecting must
        // then play that track and clear pendingItem.
        screen.tap(1);
        screen.connect();

        assertEquals("http://127.0.0.1:1239/Rain.flac", screen.playing().getContentId());
        assertNull(fragment().pendingItem);
    }

    @Test
    public void aConnectionAfterTheWaitingWindowDropsTheTap() {
        screen.tap(1);
        // Moves the tap's recorded time 6500 ms into the past, beyond the waiting window the test
        // expects. The later connect must then clear pendingItem without loading any media.
        fragment().pendingTime -= 6500;
        screen.connect();
        CastScreen.until(() -> fragment().pendingItem == null);

        assertNull(fragment().pendingItem);
        assertNull(screen.client().getMediaInfo());
    }

    @Test
    public void searchKeepsTheTracksWhoseNameHoldsTheText() {
        // "holi" must match "Holiday song" although the case differs; an empty query must bring
        // back both rows.
        screen.search("holi");
        screen.assertRows(1);
        screen.search("");
        screen.assertRows(2);
    }
}
