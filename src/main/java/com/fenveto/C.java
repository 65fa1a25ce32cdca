package com.fenveto;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The ads library's switches: debug mode is set by initialize; logs are hidden in a non-debuggable build. */
public final class C {
    static boolean debug;

    public static void initialize(Context context, boolean debugMode) {
        debug = debugMode;
    }

    public static boolean isDebug(Context context) {
        return debug;
    }

    public static boolean isLogHidden(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
