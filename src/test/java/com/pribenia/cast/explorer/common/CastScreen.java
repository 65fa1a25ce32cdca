package com.pribenia.cast.explorer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.MainActivity;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.server.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The main screen opened on one of its menu entries, on a phone whose Wi-Fi address is 127.0.0.1,
 * with the app's servers bound to it and the stand-in Cast device beside it.
 */
public final class CastScreen {
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;

    /** The phone's Wi-Fi address is 127.0.0.1 and the app's servers bind to it. */
    public static void onLocalNetwork() throws Exception {
        HttpServer.bindAddress = "127.0.0.1";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** A server on 127.0.0.1 that answers every path with 4096 bytes: content the stand-in device can fetch. */
    public static com.sun.net.httpserver.HttpServer contentServer() throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Connects the stand-in Cast device, with no screen open. */
    public static void selectCastDevice() {
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(RuntimeEnvironment.getApplication()).getRoutes()) {
            if (!route.isDefault()) route.select();
        }
    }

    public CastScreen(int menuItem) throws Exception {
        onLocalNetwork();
        waitForFreePort(1235);
        waitForFreePort(1239);
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        // The stand-in device outlives a test: each starts disconnected.
        MediaRouter.getInstance(activity).unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        assertTrue(until(() -> !activity.isChromecastConnected()));
    }

    /** The video or file server of another build or test may still hold its port for a moment. */
    private static void waitForFreePort(int port) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            try (ServerSocket s = new ServerSocket()) {
                s.bind(new InetSocketAddress("127.0.0.1", port));
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
    }

    public void connect() {
        MediaRouter.getInstance(activity).getRoutes().get(1).select();
        assertTrue(until(activity::isChromecastConnected));
    }

    public RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Waits until the list shows this many rows. */
    public void assertRows(int rows) {
        until(() -> list().getChildCount() == rows);
        assertEquals(rows, list().getChildCount());
    }

    public void tap(int row) {
        list().getChildAt(row).performClick();
    }

    public void search(String text) {
        searchView(activity.getWindow().getDecorView()).setQuery(text, false);
    }

    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the device plays once it fetched it; fails if it plays nothing. */
    public MediaInfo playing() {
        until(() -> client() != null && client().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, client().getPlayerState());
        return client().getMediaInfo();
    }

    public RemoteMediaClient client() {
        return CastUtils.getRemoteMediaClient(activity);
    }

    public void close() {
        if (ChromecastApplication.getInstance().videoServer != null) {
            ChromecastApplication.getInstance().videoServer.stop();
        }
        if (ChromecastApplication.getInstance().fileServer != null) {
            ChromecastApplication.getInstance().fileServer.stop();
        }
        controller.pause().stop().destroy();
    }

    /** Runs the main looper (without moving its clock) until the condition holds, for up to 6 s. */
    public static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
