// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): crash-report messages go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.e("Crashlytics", message);
    }
}
