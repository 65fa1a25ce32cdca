package com.evbemex.lib.logging;

import android.content.Context;
import android.util.Log;

/** Logs app-wall impressions under a tag, naming the app that showed them. */
public class ImpressionLogger {
    private final String tag;
    private final Context context;

    public ImpressionLogger(String tag, Context context) {
        this.tag = tag;
        this.context = context;
    }

    public void log(String message) {
        Log.i(tag, message + " (" + context.getPackageName() + ")");
    }
}
