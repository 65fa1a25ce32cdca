/*
 * Opens CastControllerActivity the way the cast manager launches it, against a cast device
 * selected through CastScreen, and checks that the title, play/pause, the audio track choice and
 * the subtitle choice reach the device's RemoteMediaClient. movieWithSubtitle,
 * assertSubtitleServed and stopServers are public and static so other tests can reuse the subtitle
 * set-up. CastLibManager is one instance per process, so its tracksSelectedListeners list is cut
 * down to its last entry before any track choice is made.
 */
package com.pribenia.cast.castlib;

import com.google.android.gms.cast.MediaMetadata;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.utils.server.SubtitleManager;
import com.pribenia.cast.utils.subtitles.info.SubtitleInfo;
import java.io.File;
import java.nio.file.Files;
import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.idle;
import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.media;
import static com.pribenia.cast.chromecast.ExpandedControlsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.ChromecastApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastControllerActivityTest {
    private HttpServer server;
    private RemoteMediaClient client;

    @Before
    public void setUp() throws Exception {
        // The content server comes from CastScreen and is stopped in tearDown.
        server = CastScreen.contentServer();
        CastScreen.selectCastDevice();
        // The client is read only after a device has been selected.
        client = CastUtils.getRemoteMediaClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Casts as FfmpegActivity does: the manager loads the media and opens the controller screen. */
    private CastControllerActivity startWith(MediaInfo media) throws Exception {
        // A plain activity serves only to launch from; the controller's intent is taken from it
        // and built by Robolectric, so the screen opens as it would in the app.
        AppCompatActivity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastLibManager.getInstance().startVideoCastControllerActivity(from, media, 0, true);
        Intent intent = shadowOf(from).getNextStartedActivity();
        CastControllerActivity activity = Robolectric.buildActivity(CastControllerActivity.class, intent).setup().get();
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        idle(1);
        return activity;
    }

    @Test
    public void showsTheMediaAndItsPlayPauseReachesTheDevice() throws Exception {
        CastControllerActivity activity = startWith(media(server, "Big Movie", null));
        assertEquals("Big Movie", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // Each click toggles the state: PLAYING goes to PAUSED, then back to PLAYING.
        activity.findViewById(R.id.play_pause_toggle).performClick();
        idle(0);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, client.getPlayerState());
        activity.findViewById(R.id.play_pause_toggle).performClick();
        idle(0);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.getPlayerState());
    }

    @Test
    public void choosingAnAudioTrackReloadsTheMediaWithIt() throws Exception {
        // The manager is a static singleton: drop the listeners of earlier tests' applications, keep this one's.
        Field field = CastLibManager.class.getDeclaredField("tracksSelectedListeners");
        field.setAccessible(true);
        // Removing from the front while more than one entry remains keeps only the last one, the
        // listener of this test's application.
        List<?> listeners = (List<?>) field.get(CastLibManager.getInstance());
        while (listeners.size() > 1) listeners.remove(0);

        // Two audio tracks with ids 1 and 2; the chooser's position 1 is German, id 2.
        List<MediaTrack> tracks = new ArrayList<>(Arrays.asList(
                new MediaTrack.Builder(1, MediaTrack.TYPE_AUDIO).setName("English").build(),
                new MediaTrack.Builder(2, MediaTrack.TYPE_AUDIO).setName("German").build()));
        MediaInfo media = media(server, "Dubbed", tracks);
        ChromecastApplication app = ChromecastApplication.getInstance();
        // The application's media, URL, type and tracks are set to this media, so they match what
        // the device is playing.
        app.mediaInfo = media;
        app.contentUrl = media.getContentId();
        app.contentType = media.getContentType();
        app.tracks = tracks;
        CastControllerActivity activity = startWith(media);

        activity.findViewById(R.id.cc).performClick();
        idle(0);
        // The chooser is the DialogFragment added under the tag "dialog"; its AlertDialog holds
        // the audio list and the OK button.
        AlertDialog chooser = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ListView audio = chooser.findViewById(R.id.audio_tracks);
        audio.setItemChecked(1, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        // After the reload, only the German track's id is active.
        assertTrue(Arrays.equals(new long[]{2}, client.getMediaStatus().getActiveTrackIds()));
    }

    /**
     * The application as FfmpegActivity leaves it after casting "Movie" with an English subtitle not yet
     * downloaded (track 1, http://127.0.0.1:1233/1); the subtitle service is the test server. The manager
     * is a static singleton: only this application's tracks listener is kept.
     */
    public static MediaInfo movieWithSubtitle(HttpServer server) throws Exception {
        Field field = CastLibManager.class.getDeclaredField("tracksSelectedListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(CastLibManager.getInstance());
        while (listeners.size() > 1) listeners.remove(0);
        // Serves a one-cue SRT file, which SubtitleManager has to convert to WebVTT.
        server.createContext("/subs/Movie.en.srt", exchange -> {
            byte[] srt = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, srt.length);
            exchange.getResponseBody().write(srt);
            exchange.close();
        });
        CastScreen.onLocalNetwork();
        ChromecastApplication app = ChromecastApplication.getInstance();
        File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Movie.mp4");
        Files.write(movie.toPath(), new byte[4096]);
        CastUtils.serveVideo(movie);
        // The subtitle has a url but no path, so until it is downloaded SubtitleManager answers /1
        // with 404.
        SubtitleInfo english = new SubtitleInfo();
        english.language = "en";
        english.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/subs/Movie.en.srt";
        app.subtitles = new ArrayList<>(Arrays.asList(english));
        // The manager shares app.subtitles, so once setSubtitle writes the downloaded path into
        // index 0, /1 finds a file; start binds port 1233.
        app.subtitleManager = new SubtitleManager(app.subtitles, app);
        app.subtitleManager.start();
        List<MediaTrack> tracks = new ArrayList<>(Arrays.asList(
                new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setName("English").setContentId("http://127.0.0.1:1233/1").build()));
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Movie");
        app.contentUrl = "http://127.0.0.1:1235";
        app.contentType = "video/mp4";
        app.tracks = tracks;
        app.mediaInfo = new MediaInfo.Builder(app.contentUrl).setContentType(app.contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).setMediaTracks(tracks).build();
        return app.mediaInfo;
    }

    /** The device reloads the media with the subtitle active; its address answers with WebVTT. */
    public static void assertSubtitleServed(RemoteMediaClient client) throws Exception {
        // Polls up to 500 times until the device reports active tracks, since the reload runs in
        // the background.
        for (int i = 0; i < 500 && client.getMediaStatus().getActiveTrackIds() == null; i++) {
            idle(0);
            Thread.sleep(10);
        }
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);

        assertTrue(Arrays.equals(new long[]{1}, client.getMediaStatus().getActiveTrackIds()));
        String vtt = client.getMediaInfo().getMediaTracks().get(0).getContentId();
        // The reloaded track points at /<basename>.vtt, which SubtitleManager serves from its
        // converted files rather than through /1.
        assertEquals("http://127.0.0.1:1233/Movie.en.vtt", vtt);
        try (java.io.InputStream in = new java.net.URL(vtt).openStream()) {
            // The converted body must start with the WebVTT header.
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("WEBVTT"));
        }
    }

    public static void stopServers() {
        // Both servers are stopped so their ports are free for the next test.
        ChromecastApplication.getInstance().subtitleManager.stop();
        ChromecastApplication.getInstance().videoServer.stop();
    }

    @Test
    public void choosingTheLastSubtitleDownloadsItServesItAsVttAndReloadsTheMediaWithIt() throws Exception {
        try {
            startWith(movieWithSubtitle(server));
            // Passes the English text track to the listeners as the track chooser would; the
            // listener kept by movieWithSubtitle downloads it and reloads the media.
            CastLibManager.getInstance().notifyTracksSelectedListeners(Arrays.asList(ChromecastApplication.getInstance().tracks.get(0)));
            assertSubtitleServed(client);
        } finally {
            stopServers();
        }
    }
}
