// Stand-in for the AdColony 2 SDK (com.jirbo.adcolony): no ad service; the configured zones always have an ad.
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
    static final Set<String> zones = new HashSet<>();
    static boolean paused;

    public static void configure(Activity activity, String options, String appId, String... zoneIds) {
        Log.d("AdColony", "configure " + appId + " " + options);
        zones.addAll(Arrays.asList(zoneIds));
    }

    public static void resume(Activity activity) {
        paused = false;
    }

    public static void pause() {
        paused = true;
    }
}
