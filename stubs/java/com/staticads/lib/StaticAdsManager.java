// Stand-in for the static ads library (com.staticads.lib.StaticAdsManager): no ad service; it keeps
// whether ads are on and logs the lifecycle it is told about.
package com.staticads.lib;

import android.app.Activity;
import android.util.Log;

public class StaticAdsManager {
    private static boolean enabled = true;

    public static void enableAds() {
        enabled = true;
    }

    public static void disableAds() {
        enabled = false;
    }

    public static void onCreate(Activity activity) {
        log("onCreate", activity);
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }

    private static void log(String event, Activity activity) {
        Log.d("StaticAds", event + " " + activity.getClass().getSimpleName() + (enabled ? "" : " (ads off)"));
    }
}
