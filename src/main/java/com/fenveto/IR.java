package com.fenveto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The ads library's install-referrer receiver: keeps the referrer the store reported at install. */
public class IR extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        DebugLog.dd("AdsManager", "Install referrer: " + referrer);
        if (referrer != null) {
            context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
        }
    }
}
