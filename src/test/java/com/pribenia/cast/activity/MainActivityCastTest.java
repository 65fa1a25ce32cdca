/*
 * Drives MainActivity under Robolectric against a cast device on the local network, with real
 * videos made by ffmpeg and registered in TestMediaStore. Tests tap a row, or open a file, and
 * then read the device's media through RemoteMediaClient to see how it was served: port 1235 plays
 * a video as it is, port 1234 plays FfmpegActivity's HLS transcoding. Stub subtitle and Trakt
 * services start once for the class, and their addresses go into system properties. The
 * application singleton's servers, searches and cast session outlive each test, so stopServers
 * ends them after every test. The waiting helpers poll by advancing the main looper and sleeping
 * real time.
 */
package com.pribenia.cast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.dropbox.chooser.android.DbxChooser;
import com.pribenia.cast.R;
import com.pribenia.cast.explorer.common.CastScreen;
import com.pribenia.cast.explorer.common.TestMediaStore;
import com.pribenia.cast.explorer.video.VideoLoader;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.server.HlsFileServer;
import com.pribenia.cast.utils.server.HttpServer;
import com.pribenia.cast.utils.server.LocalServers;
import com.pribenia.cast.utils.subtitles.search.MetaSearchManager;
import com.pribenia.cast.utils.subtitles.search.StubServices;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;

/** Casting a local video from the main screen to the stand-in device, as a tap on the list does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCastTest {
    /**
     * Per-test folder for the generated videos and the empty playlist, removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Class-scoped because the stub services started in movieServices serve files from it for the
     * whole class.
     */
    @ClassRule
    public static TemporaryFolder services = new TemporaryFolder();

    private TestMediaStore store;

    @Before
    public void setUp() throws Exception {
        CastScreen.onLocalNetwork();
        // Kept so each video() call can register its file with the store.
        store = TestMediaStore.install();
    }

    /** The app's servers, searches and cast outlive its instance in a test run: end them, as the process's end would. */
    @After
    public void stopServers() {
        // Lets a pending movie search finish, for up to 100 rounds, before the cast and servers
        // are taken away from under it.
        for (int i = 0; i < 100 && MetaSearchManager.getInstance().isSearching(); i++) {
            idle(1);
        }
        ChromecastApplication app = ChromecastApplication.getInstance();
        app.releaseCast();
        // Null checks cover servers a test never started; aSegmentAskedFor... starts only
        // hlsServer.
        for (HttpServer server : new HttpServer[]{app.hlsServer, app.videoServer, app.fileServer, app.audioServer,
                app.subtitleManager, app.smbServer}) {
            if (server != null) server.stop();
        }
    }

    private File video(String name, String codec) throws Exception {
        return video(name, codec, "320x240");
    }

    private File video(String name, String codec, String size) throws Exception {
        // An 8 s lavfi test pattern at 25 fps, registered with the matching 8000 ms duration.
        return video(name, codec, "testsrc=duration=8:size=" + size + ":rate=25", 8000);
    }

    /**
     * Runs ffmpeg with a lavfi source; the container follows the file extension and -y overwrites.
     * Exit code 0 is asserted before the file is added to the store with the given duration in
     * milliseconds, which is not checked against the real length.
     */
    private File video(String name, String codec, String source, long duration) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", source,
                "-c:v", codec, "-y", file.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        store.add(VideoLoader.CONTENT_URI, file.getPath(), duration);
        return file;
    }

    /** Trakt knows "Big Movie" and the subtitle service has its English subtitle, both on 127.0.0.1, before the app's first search. */
    @BeforeClass
    public static void movieServices() throws Exception {
        File subs = services.newFolder("subs");
        // The subtitle file name carries the title and year, and the catalogue holds just one
        // movie, so only "Big Movie" gets a match.
        Files.writeString(new File(subs, "Big.Movie.2010.en.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n");
        File catalogue = services.newFile("catalogue.json");
        Files.writeString(catalogue.toPath(), "[{\"type\":\"movie\",\"title\":\"Big Movie\",\"year\":2010,\"ids\":{\"imdb\":\"tt0123456\"},"
                + "\"images\":{\"poster\":{\"full\":\"http://127.0.0.1/p.jpg\"},\"fanart\":{\"full\":\"http://127.0.0.1/f.jpg\"}}}]");
        // Each start returns the address the app is then pointed at, set before any search reads
        // the property.
        System.setProperty("subtitles.service.url", StubServices.start("subtitle_service.py", subs));
        System.setProperty("trakt.api.url", StubServices.start("trakt_search.py", catalogue));
    }

    /** Taps a video FfmpegActivity transcodes, runs the activity until it has cast; returns the device's media. */
    private MediaInfo castThroughFfmpeg(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // measure(0, 0) is UNSPECIFIED both ways; layout() then gives the list a real 1080x1920
        // area, so its rows exist and getChildAt(row) can click one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performClick();
        Intent transcode = null;
        // getNextStartedActivity consumes intents, so any other start is skipped until
        // FfmpegActivity's appears, for up to 300 rounds.
        for (int i = 0; i < 300 && (transcode == null || !transcode.getComponent().getClassName().equals(FfmpegActivity.class.getName())); i++) {
            idle(1);
            transcode = shadowOf(activity).getNextStartedActivity();
        }
        FfmpegActivity ffmpeg = Robolectric.buildActivity(FfmpegActivity.class, transcode).setup().get();
        // FfmpegActivity finishes once it has cast; up to 600 rounds (60 s of looper time) are
        // allowed for that.
        for (int i = 0; i < 600 && !ffmpeg.isFinishing(); i++) idle(1);
        waitForPlaying(activity, "http://127.0.0.1:1234");
        return CastUtils.getRemoteMediaClient(activity).getMediaInfo();
    }

    private MainActivity startAndConnect() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Selecting the second listed route connects the cast device; 200 rounds give it 20 s of
        // looper time.
        MediaRouter.getInstance(activity).getRoutes().get(1).select();
        idle(200);
        assertTrue(activity.isChromecastConnected());
        return activity;
    }

    private void tapFirstVideo(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertNotNull(list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
    }

    /**
     * Each round moves the main looper 100 ms and sleeps 20 ms, so ffmpeg, the servers and the
     * cast session make real progress; for example idle(200) is 20 s of looper time and about 4 s
     * of real time.
     */
    private static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Until the device plays media from the given address; the device is shared by the tests. */
    private static void waitForPlaying(Context context, String url) {
        for (int i = 0; i < 600; i++) {
            RemoteMediaClient client = CastUtils.getRemoteMediaClient(context);
            if (client != null && client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                    && client.getMediaInfo().getContentId().startsWith(url)) return;
            idle(1);
        }
    }

    /** Opens Settings from the menu, makes the change and applies it, which returns to the videos. */
    private static void settings(MainActivity activity, Runnable change) {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        // Runs the queued fragment transaction now, so the settings views exist before change
        // looks them up.
        activity.getFragmentManager().executePendingTransactions();
        change.run();
        activity.findViewById(R.id.settingsApply).performClick();
        activity.getFragmentManager().executePendingTransactions();
        // Gives the applied settings and the switch back to the video list time to complete.
        idle(20);
    }

    private static void slide(MainActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        // setProgress alone does not fire onStopTrackingTouch, so the listener is invoked by hand,
        // as at the end of a drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The tapped video goes to FfmpegActivity, whose transcoding the device plays from the HLS server; its start intent. */
    private static Intent playedAsHls(MainActivity activity) {
        Intent transcode = null;
        for (int i = 0; i < 300 && transcode == null; i++) {
            idle(1);
            transcode = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(transcode);
        // The first activity started after the tap must be FfmpegActivity; any other start fails
        // here.
        assertEquals(FfmpegActivity.class.getName(), transcode.getComponent().getClassName());

        // Only starting it matters: its transcoding is observed through the device and the HLS
        // server.
        Robolectric.buildActivity(FfmpegActivity.class, transcode).setup();
        waitForPlaying(activity, "http://127.0.0.1:1234");

        RemoteMediaClient client = CastUtils.getRemoteMediaClient(activity);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.getPlayerState());
        // The exact address with no path, unlike the video server's, which ends with the file
        // name.
        assertEquals("http://127.0.0.1:1234", client.getMediaInfo().getContentId());
        return transcode;
    }

    /** The first segment the HLS server's playlist names, as the device fetches it. */
    private static String firstSegment() throws Exception {
        // read() opens a segment line directly as a URL, so this relies on the playlist naming
        // segments by full address.
        for (String line : read("http://127.0.0.1:1234/").split("\n")) {
            // The first ".ts" line is taken and fetched, as a player would fetch the first
            // segment.
            if (line.endsWith(".ts")) return read(line);
        }
        throw new AssertionError("no segment in the playlist");
    }

    /** The tapped video, made with this codec, plays on the device from the video server, as it is. */
    private void playedFromTheVideoServer(String name, String codec) throws Exception {
        video(name, codec);
        MainActivity activity = startAndConnect();
        idle(20);

        tapFirstVideo(activity);
        // The video server's addresses end in the file name, so the prefix with a trailing slash
        // matches any of them.
        waitForPlaying(activity, "http://127.0.0.1:1235/");

        RemoteMediaClient client = CastUtils.getRemoteMediaClient(activity);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client.getPlayerState());
        assertEquals("http://127.0.0.1:1235/" + name, client.getMediaInfo().getContentId());
    }

    @Test
    public void aVideoTheDevicePlaysIsServedByTheVideoServer() throws Exception {
        playedFromTheVideoServer("clip.mp4", "libx264");
    }

    @Test
    public void aVideoItCantPlayIsTranscodedAndPlayedAsHls() throws Exception {
        File avi = video("old.avi", "mpeg4");
        MainActivity activity = startAndConnect();
        idle(20);

        tapFirstVideo(activity);
        Intent transcode = playedAsHls(activity);

        assertEquals(avi.getPath(), transcode.getStringExtra(activity.getString(R.string.video_path_extra_string)));
        // The playlist names the segments that ffmpeg wrote, and the HLS server hands them out.
        assertEquals(0x47, firstSegment().charAt(0));
    }

    @Test
    public void aSegmentAskedForBeforeAnyIsWrittenIsNotFound() throws Exception {
        // The playlist file is new and empty and no segment exists, so "clip_3.ts" has nothing to
        // serve.
        ChromecastApplication.getInstance().hlsServer = LocalServers.start(new HlsFileServer(tmp.newFile("clip_.m3u8")));

        HttpURLConnection segment = (HttpURLConnection) new java.net.URL("http://127.0.0.1:1234/clip_3.ts").openConnection();
        // With a 10 s read timeout, a server that never answers fails the test rather than hanging
        // it.
        segment.setReadTimeout(10000);
        assertEquals(404, segment.getResponseCode());
    }

    @Test
    public void aVp8WebmIsServedByTheVideoServer() throws Exception {
        playedFromTheVideoServer("clip.webm", "libvpx");
    }

    @Test
    public void withAlwaysTranscodeMp4AnMp4IsTranscodedAndPlayedAsHls() throws Exception {
        video("clip.mp4", "libx264");
        MainActivity activity = startAndConnect();
        // Toggles the forcemp4 setting, after which even an mp4 goes through transcoding.
        settings(activity, () -> activity.findViewById(R.id.forcemp4).performClick());

        tapFirstVideo(activity);
        playedAsHls(activity);
    }

    /** FfmpegActivity started for a video with the path and duration extras the main screen sends it. */
    private static void startFfmpeg(Context context, File video) {
        // The duration extra is put as a long, 8000L, matching the video's 8 s.
        Robolectric.buildActivity(FfmpegActivity.class, new Intent(context, FfmpegActivity.class)
                .putExtra(context.getString(R.string.video_path_extra_string), video.getPath())
                .putExtra(context.getString(R.string.ffmpeg_arg_video_duration), 8000L)).setup();
    }

    @Test
    public void withForceMkvTranscodingAStereoMkvAfterA51OneIsPlayedAsItIs() throws Exception {
        // A filtergraph with two labelled outputs: the test pattern as video on out0 and silent
        // audio on out1. Appending "5.1,atrim=duration=8[out1]" or "stereo,..." sets the channel
        // layout and trims the audio to 8 s.
        String picture = "testsrc=duration=8:size=320x240:rate=25[out0];anullsrc=channel_layout=";
        File surround = video("surround.mkv", "libx264", picture + "5.1,atrim=duration=8[out1]", 8000);
        File stereo = video("stereo.mkv", "libx264", picture + "stereo,atrim=duration=8[out1]", 8000);
        MainActivity activity = startAndConnect();
        settings(activity, () -> activity.findViewById(R.id.force_mkv_51).performClick());

        startFfmpeg(activity, surround);
        waitForPlaying(activity, "http://127.0.0.1:1234");
        startFfmpeg(activity, stereo);
        // With the 5.1 setting, the stereo file is played by the video server while the 5.1 one
        // played from the HLS server.
        waitForPlaying(activity, "http://127.0.0.1:1235");

        // Exact match: the device is now on the video server, no longer on the HLS server.
        assertEquals("http://127.0.0.1:1235", CastUtils.getRemoteMediaClient(activity).getMediaInfo().getContentId());
    }

    @Test
    public void a720pVideoIsTranscodedAtThe720pSpeedOfSettings() throws Exception {
        video("hd.avi", "mpeg4", "1280x720");
        MainActivity activity = startAndConnect();
        // Moves the 720p speed slider to position 6, which the check below ties to veryfast.
        settings(activity, () -> slide(activity, R.id.Seekbar720, 6));

        tapFirstVideo(activity);
        playedAsHls(activity);
        // x264 writes its options into the stream: "Very Fast" (veryfast) refines to subme=2, the default ultrafast to 0.
        assertTrue(firstSegment().contains(" subme=2 "));
    }

    @Test
    public void theCaptionStyleAppliedInSettingsReachesTheDevicesMedia() throws Exception {
        video("old.avi", "mpeg4");
        MainActivity activity = startAndConnect();
        settings(activity, () -> {
            // Font size position 7 comes out as font scale 1.8, and background transparency 0 as
            // alpha 0xFF, fully opaque, in the assertions below.
            slide(activity, R.id.seekbar_font_size, 7);
            slide(activity, R.id.seekbar_background_tranparency, 0);
        });

        tapFirstVideo(activity);
        playedAsHls(activity);

        TextTrackStyle style = CastUtils.getRemoteMediaClient(activity).getMediaInfo().getTextTrackStyle();
        assertEquals(1.8f, style.getFontScale(), 0.001f);
        assertEquals(0xFF010101, style.getBackgroundColor());
    }

    private static String read(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // ISO-8859-1 maps each byte to one char from 0 to 255, so binary segments survive and
            // charAt(0) is the raw first byte.
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void twoLongVideosCastOneAfterTheOtherEachCarryTheirOwnTitle() throws Exception {
        // A frame a minute: ffmpeg's progress shows whole minutes, which NotificationService's readiness check (on
        // the seconds) lets pass, so FfmpegActivity casts once the transcoding ends: for the two-hour movie in
        // about two seconds, after its movie search has answered.
        video("Big.Movie.2010.720p.avi", "mpeg4", "testsrc=duration=7200:size=1920x1080:rate=1/60", 7200000);
        video("Holiday.avi", "mpeg4", "testsrc=duration=660:size=1920x1080:rate=1/60", 660000);
        MainActivity activity = startAndConnect();
        idle(20);

        // The file name leads the search to the catalogue entry, so the title comes from the
        // search; Holiday.avi matches nothing and keeps its file name.
        assertEquals("Big Movie", castThroughFfmpeg(activity, 0).getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Holiday.avi", castThroughFfmpeg(activity, 1).getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void aFileOpenedFromAnotherAppBeforeADeviceIsConnectedIsCastOnceOneIs() throws Exception {
        File mp4 = video("shared.mp4", "libx264");
        // Disconnects any route left by an earlier test, so the activity starts with no device
        // connected.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        // A VIEW intent for a file URI, the way another app hands a file over.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(mp4));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().visible().get();
        idle(30);
        assertFalse(activity.isChromecastConnected());

        MediaRouter.getInstance(activity).getRoutes().get(1).select();
        // Connecting later is what starts the cast, through the video server.
        waitForPlaying(activity, "http://127.0.0.1:1235/");

        assertEquals("http://127.0.0.1:1235/shared.mp4", CastUtils.getRemoteMediaClient(activity).getMediaInfo().getContentId());
    }

    @Test
    public void aFileChosenInDropboxIsCastFromItsLink() throws Exception {
        // A local content server holds the file, so the link can actually be played.
        com.sun.net.httpserver.HttpServer dropbox = CastScreen.contentServer();
        try {
            String link = "http://127.0.0.1:" + dropbox.getAddress().getPort() + "/s/holiday.mp4";
            // Set before the chooser runs and cleared in finally, so later tests do not see a
            // chosen file.
            System.setProperty("dropbox.chooser.link", link);
            System.setProperty("dropbox.chooser.name", "holiday.mp4");
            MainActivity activity = startAndConnect();

            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_dropbox));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            DbxChooser.ChooserActivity dbx = Robolectric.buildActivity(DbxChooser.ChooserActivity.class, chooser).setup().get();
            // Hands the chooser's result code and intent back to MainActivity, as the system would
            // on the activity result.
            shadowOf(activity).receiveResult(chooser, shadowOf(dbx).getResultCode(), shadowOf(dbx).getResultIntent());
            // The device plays the link itself, not an address on one of the app's servers.
            waitForPlaying(activity, link);

            assertEquals(link, CastUtils.getRemoteMediaClient(activity).getMediaInfo().getContentId());
        } finally {
            dropbox.stop(0);
            System.clearProperty("dropbox.chooser.link");
            System.clearProperty("dropbox.chooser.name");
        }
    }
}
