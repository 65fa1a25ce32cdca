package com.pribenia.cast.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastControllerActivityTest;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.queue.QueueDataProvider;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.explorer.common.CastScreen;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The expanded controls, the mini controller and the stuck-receiver watchdog against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ExpandedControlsActivityTest {
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<EventBusMsg.What> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/stuck")) {
                try {
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        CastScreen.selectCastDevice();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        release.countDown();
        server.stop(0);
    }

    @Subscribe
    public void onMessageEvent(EventBusMsg msg) {
        posted.add(msg.what);
    }

    public static MediaInfo media(HttpServer server, String name, List<MediaTrack> tracks) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, name);
        return new MediaInfo.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp4")
                .setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata).setMediaTracks(tracks).setStreamDuration(600000).build();
    }

    /** Loads a queue of the named items as the application does and waits until the device plays the first. */
    public static RemoteMediaClient playQueue(HttpServer server, String... names) throws Exception {
        MediaQueueItem[] items = new MediaQueueItem[names.length];
        for (int i = 0; i < names.length; i++) items[i] = new MediaQueueItem.Builder(media(server, names[i], null)).build();
        CastLibManager.getInstance().queueLoad(items, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
        RemoteMediaClient client = CastUtils.getRemoteMediaClient(RuntimeEnvironment.getApplication());
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        return client;
    }

    public static void waitFor(RemoteMediaClient client, int state) throws InterruptedException {
        for (int i = 0; i < 500 && client.getPlayerState() != state; i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertEquals(state, client.getPlayerState());
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Whether what the reference names can be collected: nothing the device or the cast framework holds keeps it. */
    private static boolean collected(WeakReference<?> closed) {
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            idle(0);
        }
        return closed.get() == null;
    }

    private static String title(RemoteMediaClient client) {
        return client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE);
    }

    @Test
    public void playPauseAndThirtySecondSteps() throws Exception {
        RemoteMediaClient client = playQueue(server, "a", "b");
        ExpandedControlsActivity activity = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get();
        idle(2);

        activity.findViewById(R.id.button_play_pause_toggle).performClick();
        idle(1);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, client.getPlayerState());
        long position = client.getApproximateStreamPosition();
        assertEquals(position, activity.getSeekBar().getProgress());

        activity.getButtonImageViewAt(2).performClick();
        idle(0);
        assertEquals(position + 30000, client.getApproximateStreamPosition());
        activity.getButtonImageViewAt(1).performClick();
        idle(0);
        assertEquals(position, client.getApproximateStreamPosition());
    }

    @Test
    public void aSubtitleChosenWithTheSubtitlesButtonIsDownloadedAndServedAsWebVtt() throws Exception {
        try {
            CastLibManager.getInstance().loadMedia(CastControllerActivityTest.movieWithSubtitle(server), null, true, 0, null);
            RemoteMediaClient client = CastUtils.getRemoteMediaClient(RuntimeEnvironment.getApplication());
            waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
            ExpandedControlsActivity activity = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get();
            idle(0);

            activity.getButtonImageViewAt(0).performClick();
            idle(0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            CastControllerActivityTest.assertSubtitleServed(client);
        } finally {
            CastControllerActivityTest.stopServers();
        }
    }

    @Test
    public void miniControllerCountsPlaysAndSkips() throws Exception {
        RemoteMediaClient client = playQueue(server, "one", "two", "three");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastMiniControllerFragment mini = new CastMiniControllerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mini).commitNow();

        mini.getView().findViewById(R.id.button_play_pause_toggle).performClick();
        idle(0);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, client.getPlayerState());
        assertEquals("1 / 3", ((TextView) mini.getView().findViewById(R.id.queue_counter)).getText().toString());

        mini.getButtonImageViewAt(2).performClick();
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("two", title(client));
        assertEquals("2 / 3", ((TextView) mini.getView().findViewById(R.id.queue_counter)).getText().toString());
    }

    @Test
    public void theMiniControllerDropsItsCounterWhenThePlayingItemIsRemovedFromTheQueue() throws Exception {
        QueueDataProvider queue = QueueDataProvider.getInstance();
        RemoteMediaClient client = playQueue(server, "one", "two", "three");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastMiniControllerFragment mini = new CastMiniControllerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mini).commitNow();
        queue.jumpToItem(null, queue.getItem(2));
        waitFor(client, MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("3 / 3", ((TextView) mini.getView().findViewById(R.id.queue_counter)).getText().toString());

        queue.removeItem(2);
        idle(0);
        assertNull(mini.getView().findViewById(R.id.queue_counter));
    }

    @Test
    public void aClosedExpandedControlsScreenIsNotKeptByThePlayingDevice() throws Exception {
        playQueue(server, "a");
        ActivityController<ExpandedControlsActivity> screen = Robolectric.buildActivity(ExpandedControlsActivity.class).setup();
        WeakReference<ExpandedControlsActivity> closed = new WeakReference<>(screen.get());
        screen.pause().stop().destroy();
        screen = null;
        assertTrue(collected(closed));
    }

    @Test
    public void aClosedMiniControllerIsNotKeptByThePlayingDevice() throws Exception {
        playQueue(server, "one", "two");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CastMiniControllerFragment()).commitNow();
        WeakReference<android.support.v4.app.Fragment> closed =
                new WeakReference<>(host.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
        host.pause().stop().destroy();
        host = null;
        assertTrue(collected(closed));
    }

    @Test
    public void aVideoThatPlaysAfterTheLoadingWarningLeavesTheNextFailingVideoItsWarningFirst() throws Exception {
        QueueDataProvider.getInstance();
        CastLibManager.getInstance().loadMedia(media(server, "stuck", null), null, true, 0, null);
        idle(16);
        assertTrue(posted.contains(EventBusMsg.What.RECEIVER_RANGE_NOT_SATISFIABLE));
        release.countDown();
        waitFor(CastUtils.getRemoteMediaClient(RuntimeEnvironment.getApplication()), MediaStatus.PLAYER_STATE_PLAYING);

        posted.clear();
        MediaInfo unreachable = new MediaInfo.Builder("http://127.0.0.1:1/gone.mp4").setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)).build();
        CastLibManager.getInstance().loadMedia(unreachable, null, true, 0, null);
        idle(16);
        assertTrue(posted.contains(EventBusMsg.What.RECEIVER_RANGE_NOT_SATISFIABLE));
        assertNotNull(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().getCurrentCastSession());
    }

    @Test
    public void aDeviceStuckLoadingGetsTheLoadingDialogThenItsSessionEnded() throws Exception {
        QueueDataProvider.getInstance();
        ExpandedControlsActivity activity = Robolectric.buildActivity(ExpandedControlsActivity.class).setup().get();
        MediaInfo stuck = new MediaInfo.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/stuck.mp4")
                .setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setStreamDuration(600000)
                .setMetadata(new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE))
                .setCustomData(new JSONObject().put("media_path", "/sdcard/movie.mkv")).build();
        CastLibManager.getInstance().loadMedia(stuck, null, true, 0, null);

        idle(16);
        assertTrue(posted.contains(EventBusMsg.What.RECEIVER_RANGE_NOT_SATISFIABLE));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        idle(60);
        assertNull(CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession());
        assertTrue(posted.contains(EventBusMsg.What.RECEIVER_WRONG_ITEM_PLAY));
    }
}
