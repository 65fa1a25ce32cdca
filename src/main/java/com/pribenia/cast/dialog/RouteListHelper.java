/*
 * Keeps up to ten chosen route ids in shared preferences, newest first, and sorts device lists by
 * them. saveRouteId records a choice; prepareRoutes must run on a list before it is sorted, since
 * ROUTE_COMPARATOR reads only the ranks it last stored in one static map.
 */
package com.pribenia.cast.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers the devices the user chose, most recent first, so the device lists show them on top;
 * the others follow by name.
 */
public final class RouteListHelper {
    private static final String PREFS = "route_list";
    private static final String KEY_ROUTE_IDS = "recent_route_ids";
    private static final int MAX_IDS = 10;

    /** Position of each listed route in the recent list (set by prepareRoutes). */
    private static final Map<String, Integer> ranks = new HashMap<>();

    /**
     * Recent routes come first by rank, 0 being the newest; all others share rank
     * Integer.MAX_VALUE and so fall back to a case-insensitive name order.
     */
    public static final Comparator<MediaRouter.RouteInfo> ROUTE_COMPARATOR = new Comparator<MediaRouter.RouteInfo>() {
        @Override
        public int compare(MediaRouter.RouteInfo a, MediaRouter.RouteInfo b) {
            int rankA = rank(a), rankB = rank(b);
            if (rankA != rankB) return rankA < rankB ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private RouteListHelper() {
    }

    public static void saveRouteId(Context context, String routeId) {
        List<String> ids = loadRouteIds(context);
        // Removing first keeps each id once: with stored [b, a], saving a gives [b], then [a, b].
        ids.remove(routeId);
        ids.add(0, routeId);
        while (ids.size() > MAX_IDS) ids.remove(ids.size() - 1);
        // Ids are joined by newlines, the same character loadRouteIds splits on.
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(id);
        }
        prefs(context).edit().putString(KEY_ROUTE_IDS, sb.toString()).apply();
    }

    /** Reads the remembered order for these routes, for ROUTE_COMPARATOR. */
    public static void prepareRoutes(Context context, List<MediaRouter.RouteInfo> routes) {
        List<String> ids = loadRouteIds(context);
        // Clearing drops ranks left from an earlier list; the lock keeps rank from reading a
        // half-built map.
        synchronized (ranks) {
            ranks.clear();
            for (MediaRouter.RouteInfo route : routes) {
                int i = ids.indexOf(route.getId());
                if (i >= 0) ranks.put(route.getId(), i);
            }
        }
    }

    private static int rank(MediaRouter.RouteInfo route) {
        synchronized (ranks) {
            Integer r = ranks.get(route.getId());
            return r != null ? r : Integer.MAX_VALUE;
        }
    }

    private static List<String> loadRouteIds(Context context) {
        // The empty string is checked before splitting, since splitting it would give one empty id
        // rather than none.
        String s = prefs(context).getString(KEY_ROUTE_IDS, "");
        return s.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
