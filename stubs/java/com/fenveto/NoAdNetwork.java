// Stand-in base for the wrappers of ad networks whose SDK can't be had: configured, they never have an ad.
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

abstract class NoAdNetwork extends BaseAd {
    private final String networkName;

    NoAdNetwork(Context context, String networkName) {
        super(context);
        this.networkName = networkName;
    }

    @Override
    protected boolean parseConfig(JSONObject config) {
        return loadConfig(config, networkName, networkName);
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
        triggerAdPlaybackError("No " + networkName + " ad");
    }
}
