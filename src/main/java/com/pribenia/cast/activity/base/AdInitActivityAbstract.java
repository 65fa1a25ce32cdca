/*
 * Brings up the ad SDK when the ad config allows it, and forwards the activity's start, resume,
 * pause and stop to AdsManager under the same check. onCreate reads isAdsEnabled and calls
 * initAds. The initAds callback logs the playback extra and then preloads ads for this activity.
 */
package com.pribenia.cast.activity.base;

import android.os.Bundle;

import com.pribenia.cast.utils.AdConfig;
import com.pribenia.cast.utils.Logger;
import com.fenveto.AdsManager;
import com.fenveto.C;
import com.fenveto.DebugLog;
import com.fenveto.InitSdksListener;

import org.json.JSONObject;

public abstract class AdInitActivityAbstract extends InAppPurchaseActivity {
    private static String TAG = AdInitActivityAbstract.class.getSimpleName();

    /**
     * Preloading starts only from onInitResult, after initSdks reports a result, whatever its
     * value; onError only logs.
     */
    protected void initAds() {
        C.initialize(this, false);

        AdsManager.getInstance().initSdks(this, new InitSdksListener() {
            @Override
            public void onError(String error) {
                DebugLog.ee("AdsManager", "Init error:" + error);
            }

            @Override
            public void onInitResult(int result) {
                DebugLog.dd("AdsManager", "Init result:" + result);

                final JSONObject extras = AdsManager.getInstance().getExtra();

                if (extras != null) {
                    final String playback = extras.optString("playback");
                    Logger.debug(TAG, "playback : " + playback);
                }

                AdsManager.getInstance().preloadAds(AdInitActivityAbstract.this);
            }
        });
    }

    /**
     * True only when the VAST enabled flag is set and the disabled flag is not; for example,
     * enabled true with disabled true gives false. Each lifecycle method reads it again rather
     * than keeping the value seen in onCreate.
     */
    protected boolean isAdsEnabled() {
        return AdConfig.isVastEnabled() && !AdConfig.isVastDisabled();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAdsEnabled()) {
            Logger.info("Ads initiated.");
            initAds();
        } else {
            Logger.info("Ads not initiated.");
        }
    }

    /**
     * AdsManager hears of the pause before the superclass pause runs; onResume, onStart and onStop
     * use the same order.
     */
    @Override
    protected void onPause() {
        if (isAdsEnabled()) {
            AdsManager.getInstance().onPause(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (isAdsEnabled()) {
            AdsManager.getInstance().onResume(this);
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        if (isAdsEnabled()) {
            AdsManager.getInstance().onStart(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (isAdsEnabled()) {
            AdsManager.getInstance().onStop(this);
        }
        super.onStop();
    }
}
