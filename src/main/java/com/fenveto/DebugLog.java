package com.fenveto;

import android.util.Log;

/** The ads library's log: debug lines only while C's debug flag is on, warnings and errors always. */
public final class DebugLog {
    public static void dd(String tag, String message) {
        if (C.debug) {
            Log.d(tag, message);
        }
    }

    public static void ww(String tag, String message) {
        Log.w(tag, message);
    }

    public static void ee(String tag, String message) {
        Log.e(tag, message);
    }

    public static void ee(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
