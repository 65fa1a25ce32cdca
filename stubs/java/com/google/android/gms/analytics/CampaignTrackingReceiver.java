/* Stand-in for Google Play services' analytics (CampaignTrackingReceiver): records the install referrer as a campaign hit. */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent != null ? intent.getStringExtra("referrer") : null;
        // Any broadcast action is accepted here; the Play services receiver also requires the
        // INSTALL_REFERRER action.
        if (referrer == null) return;
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", "campaign");
        hit.put("&cr", referrer);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        synchronized (analytics) {
            analytics.pending.add(hit);
        }
    }
}
