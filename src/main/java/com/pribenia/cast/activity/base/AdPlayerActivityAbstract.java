/*
 * Sets up VAST ad playback for an activity that casts media. On creation it builds a Handler and
 * an AdVastPlayback, then either hands the playback to an AdsManager that already has an ad or
 * asks AdsManager to load ads into it. adReady records when either path has an ad. The
 * AdPlayerCallbacks start, pause and stop calls drive the playback, and host pause and resume are
 * passed on to it, with resume only while cast is connected and the network is up.
 */
package com.pribenia.cast.activity.base;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.pribenia.cast.castlib.CastManager;
import com.pribenia.cast.common.AdPlayerCallbacks;
import com.pribenia.cast.utils.AdConfig;
import com.pribenia.cast.utils.NetworkUtils;
import com.pribenia.cast.utils.ads.AdVastPlayback;
import com.pribenia.cast.utils.Logger;
import com.fenveto.AdsManager;
import com.fenveto.LoadAdsListener;

public abstract class AdPlayerActivityAbstract extends AdInitActivityAbstract implements Handler.Callback, AdPlayerCallbacks {
    public Handler handler;
    protected CastManager castManager;
    /**
     * Set true at once when AdsManager already has an ad, or later from the load callback on a 200
     * result; nothing here sets it back to false.
     */
    protected boolean adReady;
    private AdVastPlayback vastPlayback;

    @Override
    protected void onAdPlayerInit() {
        // do nothing
    }

    @Override
    protected void onAdFlowReset() {
        // do nothing
    }

    /**
     * Delegates to the playback built in onCreate, so it expects ads to have been enabled when the
     * activity was created.
     */
    @Override
    public void onAdPlayStart() {
        vastPlayback.startAd();
    }

    @Override
    public void onAdPlayPause() {
        vastPlayback.pauseAd();
    }

    @Override
    public void onAdPlayStop() {
        vastPlayback.stopAd();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Ad flow. AdPlayerActivityAbstract onCreate");
        castManager = CastManager.getInstance();
        if (isAdsEnabled()) {
            // The handler and playback are created only when ads are enabled at creation.
            // Otherwise vastPlayback stays null, which onPause and onResume guard against.
            handler = new Handler(this);
            vastPlayback = new AdVastPlayback(this, this.handler);
            // Reads the same two flags as isAdsEnabled once more.
            if (AdConfig.isVastEnabled() && !AdConfig.isVastDisabled()) {
                Logger.info("Ad flow. Vast cast");
                if (AdsManager.getInstance().isAdReady()) {
                    Logger.info("Ad flow. Vast cast ad is ready first block.");
                    AdsManager.getInstance().setExternalVastPlayback(vastPlayback);
                    adReady = true;
                } else {
                    AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                        @Override
                        public void onAdRequestResult(int result, String ad) {
                            Logger.error(null, "Ad flow. onAdRequestResult, result : %d, ad: %s", result, ad);
                            // Only result code 200 marks the ad ready; any other code is just
                            // logged.
                            if (200 == result) {
                                adReady = true;
                                Logger.info("Ad flow. Vast cast ad is ready second block.");
                            }
                        }

                        @Override
                        public void onError(String error) {
                            Logger.error(null, "Ad flow. onError, %s", error);
                        }

                        @Override
                        public void onLoadResult(int result) {
                            Logger.info(null, "Ad flow. onLoadResult %d", result);
                        }
                    }, vastPlayback);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unlike the forwarding in AdInitActivityAbstract, the superclass runs first and the
        // playback is paused after it.
        super.onPause();
        if (isAdsEnabled() && vastPlayback != null) {
            vastPlayback.onHostPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAdsEnabled() && vastPlayback != null) {
            try {
                // If isConnected throws one of the two cast disconnection exceptions, the trace is
                // printed and onHostResume is skipped.
                if (castManager.isConnected() && NetworkUtils.isNetworkAvailable()) {
                    vastPlayback.onHostResume();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                e.printStackTrace();
            }
        }
    }
}
