/* Stand-in for Google Play services' analytics (GoogleAnalytics): trackers whose hits are recorded in memory and logged on dispatch. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /** Hits sent and not yet dispatched. */
    final List<Map<String, String>> pending = new ArrayList<>();
    /** Every hit dispatched so far. */
    final List<Map<String, String>> dispatched = new ArrayList<>();
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context);
        return instance;
    }

    /** A tracker configured from an XML resource holding {@code <string name="ga_trackingId">}. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser xml = context.getResources().getXml(configResId)) {
            for (int ev = xml.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = xml.next()) {
                if (ev == XmlResourceParser.START_TAG && "string".equals(xml.getName())
                        && "ga_trackingId".equals(xml.getAttributeValue(null, "name"))) {
                    trackingId = xml.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.w("GoogleAnalytics", "tracker configuration unreadable: " + e);
        }
        return new Tracker(this, trackingId);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : pending) Log.d("GoogleAnalytics", "hit " + hit);
        dispatched.addAll(pending);
        pending.clear();
    }
}
