/*
 * Wraps android.util.Log. Tagged methods pass the caller's tag through, and the rest log under the
 * fixed tag "Cast". The varargs methods build their text with text(). The exception aliases all
 * end in Log.e with the throwable attached.
 */
package com.pribenia.cast.utils;

import android.util.Log;

/** The app's one logger. */
public class Logger {
    private static final String TAG = "Cast";

    private Logger() {
    }

    /** A message, or a tag and a message, or a format with its arguments. */
    private static String text(String first, Object... rest) {
        // With no extra arguments the first string is returned as is, null becoming "null", so a
        // lone % is never treated as a format.
        if (rest == null || rest.length == 0) {
            return String.valueOf(first);
        }
        if (first != null && first.contains("%")) {
            try {
                // ("%d items", 3) gives "3 items". A format that does not fit throws and falls
                // through to joining.
                return String.format(first, rest);
            } catch (RuntimeException ignored) {
                // not a format: joined below
            }
        }
        // Otherwise the parts are joined with single spaces: ("load", "a.mp4", 2) gives "load
        // a.mp4 2".
        StringBuilder sb = new StringBuilder(String.valueOf(first));
        for (Object o : rest) {
            sb.append(' ').append(o);
        }
        return sb.toString();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void debug(String first, Object... rest) {
        Log.d(TAG, text(first, rest));
    }

    public static void debug(Throwable t) {
        Log.d(TAG, String.valueOf(t), t);
    }

    public static void verbose(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void trace(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void log(String first, Object... rest) {
        Log.i(TAG, text(first, rest));
    }

    public static void info(String first, Object... rest) {
        Log.i(TAG, text(first, rest));
    }

    public static void error(String first, Object... rest) {
        Log.e(TAG, text(first, rest));
    }

    public static void error(String tag, Throwable t, String first, Object... rest) {
        // A null tag falls back to the default tag.
        Log.e(tag == null ? TAG : tag, text(first, rest), t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(Throwable t, String msg) {
        exception(t, msg);
    }

    public static void exception(Throwable t) {
        error(t);
    }

    public static void exception(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }

    public static void errorWithMessage(Throwable t, String msg) {
        exception(t, msg);
    }

    public static void logException(Throwable t) {
        error(t);
    }
}
