/*
 * setUp starts one loopback HTTP server for both tests. It answers /config with an ads setup
 * naming a single VAST tag, and /vast with a VAST 2.0 document whose click-through and media file
 * point back at the server. It answers /ad.mp4 with adMedia when set and any other path with a
 * fixed body. setUp also points ads.config.url there and clears the ads library's singleton.
 * adsOnTheTv() prepares a non-premium user, VAST casting, a selected route and an initialized
 * library, and await() pumps the main looper until a condition holds.
 */
package com.pribenia.cast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.fenveto.AdsManager;
import com.fenveto.InitSdksListener;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.explorer.common.CastScreen;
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

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The VAST ad on the TV while FfmpegActivity prepares a video, and its controls. */
@RunWith(RobolectricTestRunner.class)
public class VastControlsFragmentTest {
    private HttpServer server;
    private String base;
    /**
     * Set by the server's handler thread and read by test polls, hence volatile. JUnit creates a
     * new instance per test, so it starts false each time.
     */
    private volatile boolean vastFetched;
    /**
     * Null unless a test sets it; until then /ad.mp4 gets the fixed body.
     */
    private volatile byte[] adMedia;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String tag = base + "/vast?w=[WIDTH]";
            // Picks the body by path. The config lists one active VAST ad with chance 1 whose tag
            // is built from base on each request.
            byte[] body = path.equals("/ad.mp4") && adMedia != null ? adMedia : (path.equals("/config")
                    ? "{\"minDelay\":60000,\"requestMode\":\"parallel\",\"ads\":[{\"type\":\"vast\",\"active\":true,\"chance\":1,"
                    + "\"checkNumber\":10,\"checkDelay\":500,\"playbackType\":\"cast\",\"tag\":\"" + tag + "\"}]}"
                    : path.equals("/vast")
                    ? "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear>"
                    + "<VideoClicks><ClickThrough>" + base + "/info</ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile type=\"video/mp4\">" + base + "/ad.mp4</MediaFile></MediaFiles>"
                    + "</Linear></Creative></Creatives></InLine></Ad></VAST>"
                    : "0123456789abcdef").getBytes("UTF-8");
            // Once a /vast request has arrived, the flag stays set for the rest of the test.
            vastFetched |= path.equals("/vast");
            // Sends the exact body length, so the response has a fixed size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("ads.config.url", base + "/config?app=");
        // a fresh ads library, as in a new process
        Field instance = AdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is not accessible, hence setAccessible; a null instance makes the next
        // getInstance() create a new library.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        System.clearProperty("ads.config.url");
        // Unselects the route, so the next test does not start with this one's device selected.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        server.stop(0);
    }

    /**
     * Up to 500 rounds, each advancing looper time 50 ms and sleeping 10 ms of real time for
     * background threads. The final assert fails if the condition is still false.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * True only while the remote player is in the given state and its content id ends in /ad.mp4.
     * A missing client counts as false.
     */
    private static Callable<Boolean> adState(Activity activity, int state) {
        return () -> {
            RemoteMediaClient client = CastUtils.getRemoteMediaClient(activity);
            return client != null && client.getPlayerState() == state && client.getMediaInfo().getContentId().endsWith("/ad.mp4");
        };
    }

    /** A user without premium, VAST ads on the TV, the device connected and the ads library initialized. */
    private static Activity adsOnTheTv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChromecastApplication.getPurchaseManager().refresh(); // billing: not premium
        ChromecastApplication.setVastCastEnabled(app, true);
        MediaRouter.getInstance(app).getRoutes().get(1).select();
        // An array, so the anonymous listener can set it. It becomes true only for result 300.
        final boolean[] initialized = {false};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager.getInstance().initSdks(activity, new InitSdksListener() {
            public void onInitResult(int result) { initialized[0] = result == 300; }
            public void onError(String error) { }
        });
        await(() -> initialized[0]);
        return activity;
    }

    /**
     * Encodes a 320x240 test pattern of the given length and codec into the app cache dir. It
     * fails the test if ffmpeg exits nonzero.
     */
    private static File video(String name, int seconds, String codec) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
                "-c:v", codec, "-pix_fmt", "yuv420p", "-y", file.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return file;
    }

    @Test
    public void theAdPlaysOnTheDeviceAndTheControlsPauseResumeAndOpenItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        adsOnTheTv();

        // No file exists at this path; this test checks only the ad.
        Intent intent = new Intent(app, FfmpegActivity.class).putExtra(app.getString(R.string.video_path_extra_string), "/sdcard/Movies/clip.webm");
        FfmpegActivity activity = Robolectric.buildActivity(FfmpegActivity.class, intent).setup().get();
        View container = activity.findViewById(R.id.vast_container);
        assertEquals(View.GONE, container.getVisibility());
        // Waits for the local VAST fetch and for the library to report an ad ready.
        await(() -> vastFetched && AdsManager.getInstance().isAdReady());

        // Here the ad is started explicitly; the second test never calls playWithAd.
        activity.playWithAd();
        await(adState(activity, MediaStatus.PLAYER_STATE_PLAYING));
        assertEquals(View.VISIBLE, container.getVisibility());

        View play = activity.findViewById(R.id.play_vast);
        play.performClick();
        await(adState(activity, MediaStatus.PLAYER_STATE_PAUSED));
        // The first click pauses, which CastLibManager also reports, and the second resumes.
        assertTrue(CastLibManager.getInstance().isRemoteMediaPaused());
        play.performClick();
        await(adState(activity, MediaStatus.PLAYER_STATE_PLAYING));

        // Info opens the ClickThrough URL from the VAST document in a VIEW intent.
        activity.findViewById(R.id.info_vast).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(base + "/info", page.getDataString());
    }

    @Test
    public void afterTheAdOnTheTvTheTranscodedMoviePlaysOnTheDevice() throws Exception {
        // A real 1 s H.264 clip is served as the ad, and an 8 s MPEG-4 AVI is the movie.
        adMedia = Files.readAllBytes(video("ad.mp4", 1, "libx264").toPath());
        File movie = video("movie.avi", 8, "mpeg4");
        CastScreen.onLocalNetwork();
        // Ads are loaded before FfmpegActivity is built, then awaited until ready.
        AdsManager.getInstance().loadAds(adsOnTheTv(), null);
        await(() -> vastFetched && AdsManager.getInstance().isAdReady());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FfmpegActivity.class).putExtra(app.getString(R.string.video_path_extra_string), movie.getPath())
                .putExtra(app.getString(R.string.ffmpeg_arg_video_duration), 8000L);
        FfmpegActivity activity = Robolectric.buildActivity(FfmpegActivity.class, intent).setup().get();

        // The ad plays first. The device then switches to the content at port 1234 on the loopback
        // address.
        await(adState(activity, MediaStatus.PLAYER_STATE_PLAYING));
        await(() -> {
            RemoteMediaClient client = CastUtils.getRemoteMediaClient(activity);
            return client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && client.getMediaInfo().getContentId().equals("http://127.0.0.1:1234");
        });
    }
}
