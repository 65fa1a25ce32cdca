/*
 * Drives ChromecastControlMediaButton, placed in a bare AppCompatActivity, through its dialogs.
 * With nothing connected, a warning alert comes before the device chooser; with a session that is
 * idle, the connected dialog appears; while media plays, the controller appears. setUp initializes
 * CastLibManager, puts the router back on its default route and attaches the button. After each
 * click, idle() runs the queued main-looper work so fragments and sessions settle before the
 * asserts. The dialog helper finds a dialog fragment by its tag and requires it to be showing. The
 * last test uses ChromecastDeviceListAdapter on its own to check that a row's text colour follows
 * the router's selection.
 */
package com.pribenia.cast.dialog.buttons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.pribenia.cast.R;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.dialog.ChromecastDeviceListAdapter;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.explorer.common.CastScreen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromecastControlMediaButtonTest {

    private AppCompatActivity activity;
    private SessionManager sessions;
    private MediaRouter router;
    private ChromecastControlMediaButton button;
    /**
     * Set only by the playback test; tearDown stops it when it is present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CastLibManager.initialize(activity, new CastConfiguration.Builder("APP").build());
        sessions = CastContext.getSharedInstance(activity).getSessionManager();
        router = MediaRouter.getInstance(activity);
        // Unselecting with the disconnected reason returns the router to its default route, so
        // each test starts with no device selected, whatever an earlier test left behind.
        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        button = new ChromecastControlMediaButton(activity);
        button.setRouteSelector(CastContext.getSharedInstance(activity).getMergedSelector());
        activity.setContentView(button);
        // Flushes the main looper so that posted layout and router work runs before the first
        // step.
        idle();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void choosesTheDeviceThenDisconnectsFromTheConnectedDialog() {
        // Not connected: the VPN warning first, then the chooser with the stand-in device.
        assertTrue(button.performClick());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Dialog chooser = dialog(activity, ChromecastControlMediaButton.CHOOSER_FRAGMENT_TAG);
        RecyclerView list = chooser.findViewById(R.id.chromecast_device_list);
        // The chooser must list exactly one device row.
        assertEquals(1, list.getChildCount());
        TextView name = list.getChildAt(0).findViewById(R.id.chromecast_device_name);
        // The expected name is the system property cast.device.name when it is set, and otherwise
        // the label given here.
        assertEquals(System.getProperty("cast.device.name", "Chromecast (127.0.0.1)"), name.getText().toString());
        // Tapping the row selects that device. After idling, a cast session must exist,
        // CastLibManager must report connected and the chooser must be closed.
        list.getChildAt(0).performClick();
        idle();
        assertNotNull(sessions.getCurrentCastSession());
        assertTrue(CastLibManager.getInstance().isConnected());
        assertFalse(chooser.isShowing());

        // Connected and idle: the connected dialog lists the device, highlighted; Disconnect ends the session.
        assertTrue(button.performClick());
        idle();
        Dialog connected = dialog(activity, ChromecastControlMediaButton.CONNECTED_FRAGMENT_TAG);
        RecyclerView connectedList = connected.findViewById(R.id.chromecast_device_list);
        TextView connectedName = connectedList.getChildAt(0).findViewById(R.id.chromecast_device_name);
        // White text marks the connected device's row; the adapter test below checks the colour
        // the row gets once it is no longer selected.
        assertEquals(activity.getResources().getColor(R.color.white), connectedName.getCurrentTextColor());
        // Disconnect must end the session, leave the router on its default route and close the
        // dialog.
        connected.findViewById(R.id.disconnect_btn_view).performClick();
        idle();
        assertNull(sessions.getCurrentCastSession());
        assertFalse(CastLibManager.getInstance().isConnected());
        assertTrue(router.getSelectedRoute().isDefault());
        assertFalse(connected.isShowing());
    }

    @Test
    public void whilePlayingShowsTheControllerWithTitleAndElapsedTime() throws Exception {
        server = CastScreen.contentServer();
        // Selects route index 1 directly instead of going through the chooser.
        router.getRoutes().get(1).select();
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, "Big Movie");
        // The URL uses the port the server actually bound, because that port is picked at run
        // time.
        MediaInfo media = new MediaInfo.Builder("http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4")
                .setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata).setStreamDuration(60000).build();
        CastLibManager.getInstance().loadMedia(media, null, true, 0, null);
        // Polls up to 500 rounds of idle plus a 10 ms sleep, about 5 s or more, and stops early
        // once the player reports PLAYING. If it never does, the loop just ends and the controller
        // asserts run anyway.
        for (int i = 0; i < 500 && CastLibManager.getInstance().getPlaybackStatus() != MediaStatus.PLAYER_STATE_PLAYING; i++) {
            idle();
            Thread.sleep(10);
        }

        assertTrue(button.performClick());
        idle();
        Dialog controller = dialog(activity, ChromecastControlMediaButton.CONTROLLER_FRAGMENT_TAG);
        assertEquals(sessions.getCurrentCastSession().getCastDevice().getFriendlyName(),
                ((TextView) controller.findViewById(R.id.connected_device_txt_view)).getText().toString());
        assertEquals("Big Movie", ((TextView) controller.findViewById(R.id.control_dialog_asset_title)).getText().toString());
        // Moving the looper clock 3 s forward must make the elapsed-time label read
        // MediaUtils.formatDuration(3000), so the label updates from looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MediaUtils.formatDuration(3000), ((TextView) controller.findViewById(R.id.control_dialog_asset_duration)).getText().toString());

        // Cancel closes only the controller; the session stays connected.
        controller.findViewById(R.id.cancel_btn_view).performClick();
        idle();
        assertFalse(controller.isShowing());
        assertTrue(CastLibManager.getInstance().isConnected());
    }

    @Test
    public void aDeviceListRowRefreshedAfterTheDeviceIsLeftLosesTheSelectedLook() {
        // The device list of the route dialogs, refreshed as they refresh it when the routes change.
        List<MediaRouter.RouteInfo> routes = new ArrayList<>(router.getRoutes().subList(1, 2));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The click callback does nothing because only the row colour is checked.
        list.setAdapter(new ChromecastDeviceListAdapter(activity, routes, route -> { }));
        activity.setContentView(list);
        // The route is selected before the refresh, so the row is bound in its selected, white
        // state.
        routes.get(0).select();
        refresh(list);
        TextView name = list.getChildAt(0).findViewById(R.id.chromecast_device_name);
        assertEquals(activity.getResources().getColor(R.color.white), name.getCurrentTextColor());

        // After unselect, rebinding the same row must switch it to the dialog_text colour.
        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        refresh(list);
        name = list.getChildAt(0).findViewById(R.id.chromecast_device_name);
        assertEquals(activity.getResources().getColor(R.color.dialog_text), name.getCurrentTextColor());
    }

    /**
     * notifyDataSetChanged on its own only schedules rebinding. The measure and layout on a
     * 1080×1920 box make the rows bind now, so getChildAt returns freshly bound views.
     */
    private static void refresh(RecyclerView list) {
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Fails with the tag as its message when no fragment has that tag, and fails when its dialog
     * is not showing; otherwise it returns that dialog.
     */
    private static Dialog dialog(AppCompatActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    /**
     * Runs only the main-looper tasks that are already due and does not move the clock; the tests
     * use idleFor when delayed work has to fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
