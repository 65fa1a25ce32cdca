package com.evbemex.lib.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evbemex.lib.common.Ad;

/** Base of the app-wall screens: opening an ad shows its store page. */
public class BaseActivity extends Activity {

    protected void openAd(Ad ad) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
