/*
 * Keeps a process-wide map from string ids to activities so they can be closed one at a time or
 * all together. getInstance must run before any other method, because its first call creates the
 * static map that register, finishActivity and finishAll all use. Activities that implement
 * Finishable are closed through finish2 instead of finish.
 */
package com.fenveto;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ActivityRegistry {

    public interface Finishable {
        void finish2();
    }

    private static ActivityRegistry instance;
    private static HashMap<String, Activity> activities;

    public static ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
            activities = new HashMap<String, Activity>();
        }
        return instance;
    }

    public static void finishAll() {
        Iterator<Map.Entry<String, Activity>> iter = activities.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, Activity> e = iter.next();
            finishActivity(e.getKey());
            // Removing through the iterator lets the loop drop each entry while walking the map
            // without a ConcurrentModificationException.
            iter.remove();
        }
    }

    public static void finishActivity(String id) {
        Activity a = activities.get(id);
        if (a != null) {
            if (a instanceof Finishable) {
                ((Finishable) a).finish2();
            } else {
                a.finish();
            }
        }
    }

    /**
     * Registering a second activity under an id that is already present replaces the first one,
     * which can then no longer be reached here.
     */
    public static void register(Activity a, String id) {
        activities.put(id, a);
    }



}
