/*
 * Builds one tracking URL from the shown ads' ids, the caller's app id and this app's package,
 * then requests it on a new background thread. The outcome is only written to the log.
 */
package com.evbemex.lib.common;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Reports which ads were shown to the tracking service, whose address is the system property
 * evbemex.track.url (default on this machine). Sent in the background; a failure is only logged.
 */
public class AdReporter {
    private static final String TAG = "EvbeMex AdReporter";
    /**
     * The application context is kept, so a reporter outliving a screen does not hold that
     * Activity.
     */
    private final Context context;

    public AdReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void trackAds(List<Ad> ads, String appId) {
        // Ad ids are joined with commas: ads with ids a, b, c give "a,b,c", and an empty list
        // gives an empty ads parameter.
        StringBuilder ids = new StringBuilder();
        for (Ad ad : ads) {
            if (ids.length() > 0) ids.append(',');
            ids.append(ad.getId());
        }
        // The URL is built on the caller's thread before the worker starts; the Uri builder
        // percent-encodes each appended value.
        final String url = Uri.parse(System.getProperty("evbemex.track.url", "http://127.0.0.1:8094/track")).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("package", context.getPackageName())
                .appendQueryParameter("ads", ids.toString())
                .build().toString();
        // Android forbids network I/O on the main thread, so the request runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    // getResponseCode is what actually sends the request and waits for the reply's
                    // status line.
                    Log.i(TAG, "Tracked ads: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.w(TAG, "Tracking failed: " + e);
                }
            }
        }.start();
    }
}
