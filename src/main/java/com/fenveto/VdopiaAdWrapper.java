/*
 * Wraps the LVDOInterstitialAd SDK as a BaseAd. parseConfig reads the API key and optional app
 * metadata. initSdk asks LocationHelper for a location, which later requests attach once it has
 * arrived. onRequest builds a new interstitial with a listener that maps SDK events and error
 * codes onto BaseAd's trigger methods, and showAd and isReady work on the interstitial from the
 * latest request.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.vdopia.ads.lw.LVDOAd;
import com.vdopia.ads.lw.LVDOAdListener;
import com.vdopia.ads.lw.LVDOAdRequest;
import com.vdopia.ads.lw.LVDOInterstitialAd;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class VdopiaAdWrapper extends BaseAd {

    private LVDOInterstitialAd interstitialAd;
    /**
     * Holds the activity from the latest request; it is read straight back once, to build the
     * interstitial.
     */
    private WeakReference<Activity> activityRef;
    protected String apiKey;
    /**
     * Filled asynchronously by LocationHelper's callback. It stays null until a location is found,
     * and a null result keeps the previous value.
     */
    private Location location;
    private String appBundle;
    private String appDomain;
    private String appName;
    private String appStoreUrl;
    private String appCategory;

    public VdopiaAdWrapper(Context context) {
        super(context);
    }

    protected final boolean parseConfig(JSONObject config) {
        boolean res = false;

        if(loadConfig(config, "vdopia","vdopia")) {

            try {
                // Any of these reads can throw MissingConfigException, which makes the whole
                // config fail.
                apiKey = JsonConfigReader.getString(config, "apiKey", null);
                appBundle = JsonConfigReader.getString(config, "appBundle", null);
                appDomain = JsonConfigReader.getString(config, "appDomain", null);
                appName = JsonConfigReader.getString(config, "appName", null);
                appStoreUrl = JsonConfigReader.getString(config, "appStoreUrl", null);
                // The appIABCategory key is stored as appCategory and sent with setCategory.
                appCategory = JsonConfigReader.getString(config, "appIABCategory", null);
                res = true;
            } catch (JsonConfigReader.MissingConfigException ex) {
                res = false;
            }
        }

        return res;
    }

    @Override
    protected final void initSdk(Activity activity) {

        LocationHelper.getInstance(context).requestLocation(new LocationHelper.LocationCallback() {

            @Override
            public final void onLocationFound(Location location) {
                if(location != null) {
                    VdopiaAdWrapper.this.location = location;
                }
            }

            @Override
            public final void onAddressFound(Address address) {

            }
        });


        // initialized is set without waiting for the location, so early requests can go out
        // without one.
        initialized = true;
    }

    @Override
    protected final void onRequest(Context context) {
        // The SDK needs an Activity. Any other Context ends the request with an init error, and no
        // interstitial is created.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activityRef = new WeakReference<>(activity);

            // Each request replaces the previous interstitial, so isReady and showAd refer only to
            // the newest one.
            interstitialAd = new LVDOInterstitialAd(activityRef.get(),apiKey);
            interstitialAd.setAdListener(new LVDOAdListener() {

                @Override
                public final void onReceiveAd(LVDOAd ad) {
                    log("ad received");
                }

                @Override
                public final void onPresentScreen(LVDOAd ad) {
                    triggerAdStart();
                }

                // Leaving the application is reported as a close, the same as a dismiss.
                @Override
                public final void onLeaveApplication(LVDOAd ad) {
                    triggerAdClose();
                }

                @Override
                public final void onFailedToReceiveAd(LVDOAd ad, LVDOAdRequest.LVDOErrorCode errorCode) {

                    log("error:" + errorCode.toString());
                    // NO_FILL reports the ad unavailable, NETWORK_ERROR gives an init error with
                    // the flag false, and INTERNAL_ERROR or INVALID_REQUEST give one with the flag
                    // true. Any other code is only logged.
                    switch (errorCode) {
                        case NO_FILL:
                            triggerAdUnavailable();
                            break;
                        case NETWORK_ERROR:
                            triggerAdInitError(errorCode.toString(), false);
                            break;
                        case INTERNAL_ERROR:
                        case INVALID_REQUEST:
                            triggerAdInitError(errorCode.toString(), true);
                            break;
                    }
                }

                @Override
                public final void onDismissScreen(LVDOAd ad) {
                    triggerAdClose();
                }
            });

            // Only non-null config values are set, so keys missing from the config leave that
            // field unset on the request.
            LVDOAdRequest adRequest = new LVDOAdRequest();
            if(location != null)
                adRequest.setLocation(location);
            if(appBundle != null)
                adRequest.setAppBundle(appBundle);
            if(appDomain != null)
                adRequest.setAppDomain(appDomain);
            if(appStoreUrl != null)
                adRequest.setAppStoreUrl(appStoreUrl);
            if(appCategory != null)
                adRequest.setCategory(appCategory);
            interstitialAd.loadAd(adRequest);

        } else {
            triggerAdInitError("You have to pass activity to VdopiaWrapper loadAd method", true);

        }

    }

    @Override
    protected final void showAd(PlayAdListener listener) {
        if(interstitialAd != null) {
            interstitialAd.show();
        } else  {
            // Showing before any request has been made reports a playback error instead of
            // throwing.
            triggerAdPlaybackError("LVDOInterstitialAd instance is null");
        }
    }

    @Override
    protected final boolean isReady() {
        return interstitialAd != null && interstitialAd.isReady();
    }

}
