/* Stand-in for Google Play services' analytics (StandardExceptionParser): a short description of an exception. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) cause = cause.getCause();
        // Always the top frame, with additionalPackages ignored; Play services prefers a frame
        // from those packages.
        StackTraceElement[] trace = cause.getStackTrace();
        String where = trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")" : "";
        return cause.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
