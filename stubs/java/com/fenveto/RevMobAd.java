// Stand-in for the RevMob ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public final class RevMobAd extends BaseAd {
    public RevMobAd(Context context) {
        super(context);
    }

    @Override
    protected boolean parseConfig(JSONObject config) {
        return loadConfig(config, "revmob", "revmob");
    }

    @Override
    protected void initSdk(Activity activity) {
        initialized = true;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected void showAd(PlayAdListener listener) {
        triggerAdPlaybackError("No RevMob ad");
    }
}
