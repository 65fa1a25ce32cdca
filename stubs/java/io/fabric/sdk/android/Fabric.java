// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the crash-reporting kits it is given; they log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        Log.i("Fabric", "Started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
