/*
 * Stand-in for Google Play services' Cast framework (CastContext): reads the app's OptionsProvider
 * (manifest meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME), builds the
 * Cast route selector from its receiver id and hands Cast route selections to the SessionManager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.KeyEvent;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final CastOptions options;
    private final SessionManager sessionManager;
    private final MediaRouteSelector selector;

    private CastContext(Context context) {
        options = readOptions(context);
        // When the manifest names no options provider or it fails to load, this stub runs with
        // null options and a fixed receiver id; the library's getSharedInstance throws
        // IllegalStateException when that meta-data is missing.
        String appId = options != null && options.getReceiverApplicationId() != null ? options.getReceiverApplicationId() : "CC1AD845";
        selector = new MediaRouteSelector.Builder().addControlCategory(MediaRouter.CAST_CATEGORY + "/" + appId).build();
        final MediaRouter router = MediaRouter.getInstance(context);
        sessionManager = new SessionManager(context, router);
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter r, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(selector)) sessionManager.onRouteSelected(route);
            }

            @Override
            public void onRouteUnselected(MediaRouter r, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(selector)) sessionManager.onRouteUnselected();
            }
        });
    }

    /**
     * Any thread may call this here; the library requires the main thread and throws
     * IllegalStateException elsewhere.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Before Jelly Bean the volume keys had to be passed on by hand; later the system routes them. */
    public boolean onDispatchVolumeKeyEventBeforeJellyBean(KeyEvent event) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (Build.VERSION.SDK_INT >= 16 || session == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) session.setVolume(session.getVolume() + 0.05);
        else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) session.setVolume(session.getVolume() - 0.05);
        else return false;
        return true;
    }

    public CastOptions getCastOptions() {
        return options;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    private static CastOptions readOptions(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String name = ai.metaData != null ? ai.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
            if (name == null) return null;
            return ((OptionsProvider) Class.forName(name).newInstance()).getCastOptions(context);
        } catch (Exception e) {
            Log.w("CastContext", "no Cast options: " + e);
            return null;
        }
    }
}
