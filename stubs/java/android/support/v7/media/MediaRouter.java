/*
 * Stand-in for the support library's media router (android.support.v7.media.MediaRouter).
 * It knows two routes: the phone's own (the default route) and one Cast device whose name is the
 * system property "cast.device.name" (default: a stand-in device on this machine, 127.0.0.1).
 */
package android.support.v7.media;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;
    public static final int AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE = 1;
    /** Control category prefix that the Cast route serves (Cast selectors add the receiver app id after it). */
    public static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";
    public static final String DEVICE_NAME_PROPERTY = "cast.device.name";

    private static MediaRouter instance;

    private final List<RouteInfo> routes;
    private final List<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo selected;
    private MediaSessionCompat mediaSession;

    private MediaRouter() {
        RouteInfo phone = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", "android.media.intent.category.LIVE_", true);
        RouteInfo cast = new RouteInfo(this, "cast-127.0.0.1", System.getProperty(DEVICE_NAME_PROPERTY, "Chromecast (127.0.0.1)"), CAST_CATEGORY, false);
        routes = Arrays.asList(phone, cast);
        selected = phone;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("context must not be null");
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    /** The media session of the playback on the selected route (the Cast session's), if any. */
    public void setMediaSessionCompat(MediaSessionCompat session) {
        mediaSession = session;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession != null ? mediaSession.getSessionToken() : null;
    }

    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo r : routes) {
            if ((flags & AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE) != 0 && r.isDefault()) continue;
            if (r.matchesSelector(selector)) return true;
        }
        return false;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * The support library throws on a null selector or callback, and for a callback already added
     * it merges the new selector with the old one; this stub does not check and replaces the
     * selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        synchronized (callbacks) {
            for (CallbackRecord rec : callbacks) {
                if (rec.callback == callback) {
                    rec.selector = selector;
                    rec.flags |= flags;
                    return;
                }
            }
            callbacks.add(new CallbackRecord(selector, callback, flags));
        }
    }

    public void removeCallback(Callback callback) {
        synchronized (callbacks) {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).callback == callback) callbacks.remove(i);
            }
        }
    }

    /**
     * The support library throws IllegalArgumentException on a null route; this stub does not
     * check.
     */
    public void selectRoute(RouteInfo route) {
        if (route == selected) return;
        RouteInfo old = selected;
        selected = route;
        for (CallbackRecord rec : snapshot()) {
            if (rec.wants(old)) rec.callback.onRouteUnselected(this, old);
        }
        for (CallbackRecord rec : snapshot()) {
            if (rec.wants(route)) rec.callback.onRouteSelected(this, route);
        }
    }

    /** Goes back to the phone's own route. */
    public void unselect(int reason) {
        selectRoute(getDefaultRoute());
    }

    private List<CallbackRecord> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    private static final class CallbackRecord {
        MediaRouteSelector selector;
        final Callback callback;
        int flags;

        CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
            this.selector = selector;
            this.callback = callback;
            this.flags = flags;
        }

        boolean wants(RouteInfo route) {
            return (flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(selector);
        }
    }

    public static class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String category;
        private final boolean isDefault;

        RouteInfo(MediaRouter router, String id, String name, String category, boolean isDefault) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.category = category;
            this.isDefault = isDefault;
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public boolean isDefault() { return isDefault; }
        /**
         * This is always true here; in the support library it follows the route's descriptor.
         */
        public boolean isEnabled() { return true; }
        /** Selection connects at once, so a route is never left half-connected. */
        public boolean isConnecting() { return false; }
        public boolean isSelected() { return router.selected == this; }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String c : selector.getControlCategories()) {
                // Matching here is by prefix of this route's category, whereas the support library
                // matches selector categories against the route's control filters.
                if (c.startsWith(category)) return true;
            }
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return "RouteInfo{" + id + ", " + name + "}";
        }
    }

    public static final class ProviderInfo {
        private ProviderInfo() {
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {}
        public void onRouteUnselected(MediaRouter router, RouteInfo route) {}
        public void onRouteAdded(MediaRouter router, RouteInfo route) {}
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {}
        public void onRouteChanged(MediaRouter router, RouteInfo route) {}
        public void onProviderAdded(MediaRouter router, ProviderInfo provider) {}
        public void onProviderRemoved(MediaRouter router, ProviderInfo provider) {}
        public void onProviderChanged(MediaRouter router, ProviderInfo provider) {}
    }
}
