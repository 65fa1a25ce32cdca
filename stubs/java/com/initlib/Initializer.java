// Stand-in for the init library (com.initlib.Initializer): nothing to start on this device; it logs.
package com.initlib;

import android.content.Context;
import android.util.Log;

public class Initializer {
    private final Context context;

    private Initializer(Context context) {
        this.context = context;
    }

    public static Initializer with(Context context) {
        return new Initializer(context);
    }

    public void start() {
        Log.d("Initializer", "start for " + context.getPackageName());
    }
}
