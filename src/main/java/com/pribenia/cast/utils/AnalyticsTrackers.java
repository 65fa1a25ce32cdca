/*
 * Process-wide holder of Google Analytics trackers, created lazily and cached per Target. init or
 * getInstance creates the single instance from an application context. getTracker builds a Tracker
 * from the app_tracker XML on first request and returns the same one on later calls. All three
 * entry points are synchronized.
 */
package com.pribenia.cast.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pribenia.cast.R;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsTrackers {

    private static AnalyticsTrackers instance;

    enum Target {
        APP
    }

    /**
     * One tracker per target, filled lazily by getTracker under the instance lock.
     */
    private final Map<Target, Tracker> trackers = new HashMap<>();
    private final Context appContext;

    /**
     * Construction failures are logged and swallowed, which leaves instance null so that
     * getInstance tries again.
     */
    static synchronized void init(Context context) {
        try {
            if (instance == null) {
                instance = new AnalyticsTrackers(context);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * Works even if init was never called, falling back to ChromecastApplication.getAppContext().
     */
    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            instance = new AnalyticsTrackers(ChromecastApplication.getAppContext());
        }
        return instance;
    }

    private AnalyticsTrackers(Context context) {
        // Keeps only the application context, not the context that was passed in.
        appContext = context.getApplicationContext();
    }

    public synchronized Tracker getTracker(Target target) {
        if (!trackers.containsKey(target)) {
            switch (target) {
                case APP:
                    Tracker tracker =
                            GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    // Reached only by a Target value with no case above.
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return trackers.get(target);
    }
}
