/*
 * Runs the app's screens under Robolectric against a local HTTP server on a free port, which
 * answers /config with an ads config and every other path with 4096 zero bytes. setUp points the
 * ads library at that server through a system property and clears the static state that would
 * otherwise carry over from earlier tests in the same JVM. tearDown ends the cast session and
 * stops the server. The interstitial test counts the ads played from the ads library's log lines:
 * one before the first play, none more within minDelay, and one more after it.
 */
package com.pribenia.cast.activity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.fenveto.AdsManager;
import com.fenveto.C;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.explorer.video.VideoFragment;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.CastUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The interstitial before play, with the ads config served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CastActivityAbstractTest {
    /**
     * Milliseconds, written into the config as minDelay; the interstitial test sleeps in real time
     * until this much has passed, so raising it lengthens the test by the same amount.
     */
    private static final long MIN_DELAY = 10000; // the frequency cap runs on the wall clock
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base can only be built from getAddress after
        // the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /config gets the JSON; media URLs such as /one.mp4 get a fixed
            // 4096-byte zero body.
            byte[] body = exchange.getRequestURI().getPath().equals("/config")
                    ? ("{\"minDelay\":" + MIN_DELAY + ",\"requestMode\":\"parallel\",\"ads\":[{\"type\":\"adcolony\",\"active\":true,"
                    + "\"chance\":1,\"checkNumber\":5,\"checkDelay\":20,\"appId\":\"a\",\"zoneId\":\"z\"}]}").getBytes("UTF-8")
                    : new byte[4096];
            // The length sent in the headers equals body.length, so the response has a fixed
            // length; close ends the exchange after the write.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any activity starts, so the ads library takes its config from this server
        // rather than from its default address.
        System.setProperty("ads.config.url", base + "/config?app=");
        // a fresh process: the ads library and the activities' one-time setup start over
        setStatic(AdsManager.class, "instance", null);
        setStatic(AdBaseActivity.class, "adsInitialized", false);
        setStatic(AdBaseActivity.class, "vastRequested", false);
    }

    @After
    public void tearDown() {
        System.clearProperty("ads.config.url");
        // MediaRouter is one per process, so the route selected by a test stays selected unless it
        // is unselected here.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        server.stop(0);
    }

    /**
     * Writes a private static field through reflection; the null target works only because the
     * field is static, and a renamed field fails with NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The content URL points at this server under the given name, so playing() can tell each item
     * apart by its URL.
     */
    private CacheVideoItem item(String name) {
        CacheVideoItem item = new CacheVideoItem("/sdcard/Movies/" + name, name);
        item.setSupported(true);
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, name);
        item.setMediaInfo(new MediaInfo.Builder(base + "/" + name).setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setStreamDuration(60000).setMetadata(metadata).build());
        return item;
    }

    /**
     * Tries up to 500 times, each advancing the main looper by 50 ms of Robolectric time and
     * sleeping 10 ms of real time for background threads, then asserts the condition so a timeout
     * fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Counts the log lines, tagged AdsManager, that announce the configured ad type; this logging
     * is turned on by the C.initialize call in the test.
     */
    private static long adsPlayed() {
        return ShadowLog.getLogsForTag("AdsManager").stream().filter(l -> l.msg.equals("Playing ad: adcolony")).count();
    }

    /**
     * Requires the player state PLAYING and the expected content id, so an earlier item that is
     * still playing does not satisfy the wait.
     */
    private static Callable<Boolean> playing(MainActivity activity, String url) {
        return () -> {
            RemoteMediaClient client = CastUtils.getRemoteMediaClient(activity);
            return client != null && client.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING
                    && url.equals(client.getMediaInfo().getContentId());
        };
    }

    @Test
    public void theMainScreenStillShowsTheVideosAfterARotation() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys the activity and builds it again, as a rotation does; the fragment in
        // main_container must come back as a VideoFragment.
        screen.recreate();
        assertTrue(screen.get().getFragmentManager().findFragmentById(R.id.main_container) instanceof VideoFragment);
    }

    @Test
    public void anInterstitialPlaysBeforePlaybackAtMostOncePerMinDelay() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        C.initialize(activity, true); // the ads library logs what it plays
        // Selects the route at index 1, so playNow has a cast session to load into.
        MediaRouter.getInstance(activity).getRoutes().get(1).select();
        await(() -> AdsManager.getInstance().isAdReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.playNow(item("one.mp4"));
        await(playing(activity, base + "/one.mp4"));
        // The time the first ad is counted as played, from which minDelay is measured.
        long shown = System.currentTimeMillis();
        assertEquals(1, adsPlayed());

        // within minDelay no interstitial is loaded again, so none plays
        for (String name : new String[] {"two.mp4", "three.mp4"}) {
            activity.playNow(item(name));
            await(playing(activity, base + "/" + name));
            assertEquals(1, adsPlayed());
        }

        // once minDelay has passed, the next play loads one and the play after it shows it
        Thread.sleep(Math.max(0, shown + MIN_DELAY - System.currentTimeMillis()));
        for (String name : new String[] {"four.mp4", "five.mp4"}) {
            activity.playNow(item(name));
            await(playing(activity, base + "/" + name));
        }
        // The ad loaded during four.mp4's play is the one shown before five.mp4, giving 2.
        assertEquals(2, adsPlayed());
    }
}
