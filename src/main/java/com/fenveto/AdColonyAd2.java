/*
 * Adapts the AdColony video SDK to the BaseAd lifecycle. parseConfig reads the shared settings
 * plus an app id and a zone id, and initSdk configures the SDK with them. onRequest builds a video
 * ad for the zone and maps its listener callbacks onto the BaseAd trigger methods, while the base
 * class's status checks poll isReady. The resume and pause hooks reach the SDK only after
 * configuration has succeeded.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import org.json.JSONObject;

import lombok.SneakyThrows;

public final class AdColonyAd2 extends BaseAd {

    /**
     * Filled by parseConfig and used both to configure the SDK and to build each video ad, so
     * parseConfig must run before initSdk and onRequest.
     */
    protected String zoneId;
    protected String appId;

    private AdColonyVideoAd videoAd;

    protected AdColonyAd2(Context context) {
        super(context);
    }

    @Override
    @SneakyThrows
    protected final void initSdk(Activity activity) {
        try {
            // The client options string carries the app's versionName, so a failed package lookup
            // also lands in the catch below.
            AdColony.configure(activity, "version:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ",store:google",
                    appId, zoneId);
            // Set only after configure returns, so onResume and onPause never reach the SDK before
            // it is configured.
            initialized = true;
            onResume(activity);
        } catch (Exception e) {
            // @SneakyThrows lets this checked exception leave even though the override declares no
            // throws clause.
            throw new AdException("Error initializing Adcolony sdk");
        }
    }

    @Override
    protected final void onRequest(Context c) {
        try {
            // Each request replaces the previous ad object, and isReady and showAd use whichever
            // one was built last.
            videoAd = new AdColonyVideoAd(zoneId);
            videoAd.withListener(new AdColonyAdListener() {
                @Override
                public void onAdColonyAdStarted(AdColonyAd ad) {
                    triggerAdStart(); //Video ad started
                }

                @Override
                public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                    // A no-fill result goes to triggerAdUnavailable, which is dropped if the
                    // status checks already delivered a result.
                    if (ad.shown()) //Ad was actually played
                        triggerAdComplete();
                    else if (ad.noFill()) //No ad was available to show
                        triggerAdUnavailable();
                    // This test is independent of the branch above, so an ad that was shown fires
                    // both complete and close.
                    if (ad.skipped() || ad.shown() || ad.notShown()) //The ad attempt is over
                        triggerAdClose();

                }
            });
        } catch (Exception e) {
            // The failure is only logged, and the result still comes from the status checks that
            // requestAd starts, which poll isReady.
            String msg = "Problem during ad loading:" + e.getMessage();
            DebugLog.ee("AdsManager", configId.toUpperCase() + ": " + msg);
        }
    }

    @Override
    protected final void showAd(PlayAdListener playAdListener) {
        // The listener argument is not used here, because playAd has already stored it for the
        // trigger methods.
        if (videoAd != null)
            videoAd.show();
        else
            triggerAdPlaybackError("AdcolonyAd instance is null");
    }

    @Override
    protected final boolean isReady() {
        return (videoAd != null) && videoAd.isReady();
    }

    @Override
    protected final boolean parseConfig(JSONObject config) {
        if (loadConfig(config, "adcolony", "adcolony")) {
            try {
                appId = JsonConfigReader.getString(config, "appId", null);
                zoneId = JsonConfigReader.getString(config, "zoneId", null);
                return true;
            } catch (JsonConfigReader.MissingConfigException e) {
                // a missing id makes the config unusable
            }
        }
        return false;
    }

    @Override
    protected final void onResume(Activity activity) {
        super.onResume(activity);
        if (initialized) {
            try {
                AdColony.resume(activity);
            } catch (Exception e) {
                log("" + e.getMessage());
            }
        }
    }

    @Override
    protected final void onPause(Activity activity) {
        // The base call stops the status checks before the SDK itself is paused.
        super.onPause(activity);
        if (initialized) {
            try {
                AdColony.pause();
            } catch (Exception e) {
                log("" + e.getMessage());
            }
        }
    }
}
