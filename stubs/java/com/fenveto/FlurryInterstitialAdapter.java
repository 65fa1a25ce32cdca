// Stand-in for the Flurry ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public final class FlurryInterstitialAdapter extends BaseAd {
    public FlurryInterstitialAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean parseConfig(JSONObject config) {
        return loadConfig(config, "flurry", "flurry");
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
        triggerAdPlaybackError("No Flurry ad");
    }
}
