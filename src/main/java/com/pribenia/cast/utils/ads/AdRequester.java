package com.pribenia.cast.utils.ads;

import android.app.Activity;

import com.fenveto.AdsManager;
import com.fenveto.LoadAdsListener;
import com.fenveto.PlayAdListener;
import com.pribenia.cast.utils.Logger;
import com.pribenia.cast.utils.ProUtils;

/**
 * Requests and shows the interstitial through AdsManager. AdsManager holds the frequency cap: after
 * an ad is shown no other plays until a load is let through, which happens once the config's
 * minDelay has passed.
 */
public class AdRequester {

    public interface InterstitialCallback {
        void onClosed();
    }

    public static void request(Activity activity, LoadAdsListener listener) {
        AdsManager.getInstance().loadAds(activity, listener);
    }

    /**
     * Plays a ready interstitial. Returns true when one is shown; callback.onClosed then follows when
     * it closes or fails. Returns false (and callback is not called) when none can be shown now; a
     * new load is then asked for.
     */
    public static boolean showInterstitial(Activity activity, final InterstitialCallback callback) {
        if (ProUtils.isPro()) {
            return false;
        }
        final boolean[] returned = {false};
        final boolean[] refused = {false};
        AdsManager.getInstance().playAd(new PlayAdListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdComplete() {
            }

            @Override
            public void onAdClose() {
                callback.onClosed();
            }

            @Override
            public void onAdError(String error) {
                Logger.info("AdsManager. interstitial: " + error);
                if (returned[0]) {
                    callback.onClosed();
                } else {
                    refused[0] = true;
                }
            }
        });
        returned[0] = true;
        if (refused[0]) {
            request(activity, null);
        }
        return !refused[0];
    }
}
