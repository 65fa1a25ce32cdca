// Stand-in for the InMobi ad network's wrapper: the network's SDK can't be had, so it never has an ad.
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public final class InMobiInterstitialAdapter extends BaseAd {
    public InMobiInterstitialAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean parseConfig(JSONObject config) {
        return loadConfig(config, "inmobi", "inmobi");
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
        triggerAdPlaybackError("No InMobi ad");
    }
}
