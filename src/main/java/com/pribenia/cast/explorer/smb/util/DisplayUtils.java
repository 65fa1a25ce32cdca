/*
 * Reads a context's display metrics to give the screen width in pixels and to turn a pixel count
 * into dp.
 */
package com.pribenia.cast.explorer.smb.util;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen sizes for laying out the explorer grids. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float pxToDp(Context context, int px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The divisor is the density scale against the 160 dpi baseline: at 480 dpi it is 3, so
        // 1080 px gives 360.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
