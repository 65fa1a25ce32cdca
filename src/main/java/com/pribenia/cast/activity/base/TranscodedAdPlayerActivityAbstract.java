/*
 * Runs VAST ad playback for a cast player activity that does not inherit the SDK setup of
 * AdInitActivityAbstract. onCreate always builds the Handler and AdVastPlayback, then marks the ad
 * ready or starts a load, as AdPlayerActivityAbstract does. Ad events arrive through
 * playAdListener, which posts clicks to the handler and calls the subclass's closeAd on close or
 * error. Start and resume are forwarded to AdsManager.
 */
package com.pribenia.cast.activity.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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
import com.fenveto.PlayAdListener;

public abstract class TranscodedAdPlayerActivityAbstract extends NotificationServiceActivityBase implements Handler.Callback, AdPlayerCallbacks {

    static final String TAG = TranscodedAdPlayerActivityAbstract.class.getSimpleName();
    public Handler handler;
    protected CastManager castManager;
    protected boolean adReady;
    AdVastPlayback vastPlayback;
    /**
     * A click is delivered as a Message with what set to 8 on handler, so the subclass's
     * handleMessage must match that value; completion and start only log.
     */
    protected PlayAdListener playAdListener = new PlayAdListener() {

        @Override
        public void onAdClick() {
            Logger.debug(TAG, "onAdClick: ");
            Message msg = Message.obtain();
            msg.setTarget(handler);
            msg.what = 8;
            msg.sendToTarget();
        }

        @Override
        public void onAdClose() {
            Logger.debug(TAG, "onAdClose: ");
            closeAd();
        }

        @Override
        public void onAdComplete() {
            Logger.debug(TAG, "onAdComplete: ");
        }

        @Override
        public void onAdError(String s) {
            Logger.debug(TAG, "onAdError: " + s);
            closeAd();
        }

        @Override
        public void onStart() {
            Logger.debug(TAG, "onStart: ");

        }
    };

    /**
     * Called from playAdListener both when the ad closes and when it reports an error, so
     * implementations must handle either path.
     */
    protected abstract void closeAd();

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

    /**
     * The handler and playback are created whatever the ad config says, so onPause and onResume
     * below use vastPlayback without a null check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.handler = new Handler(this);
        vastPlayback = new AdVastPlayback(this, this.handler);
        castManager = CastManager.getInstance();

        if (AdConfig.isVastEnabled() && !AdConfig.isVastDisabled()) {
            Logger.info("Ad flow. Vast cast");
            if (AdsManager.getInstance().isAdReady()) {
                Logger.info("Ad flow. Vast cast ad is ready.");
                AdsManager.getInstance().setExternalVastPlayback(vastPlayback);
                adReady = true;
            } else {

                AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                    @Override
                    public void onAdRequestResult(int result, String ad) {
                        Logger.error(TAG, "Ad flow. onAdRequestResult, result : %d, ad: %s", result, ad);
                        // Only result code 200 sets adReady; other codes and onError leave it
                        // unchanged.
                        if (200 == result) {
                            adReady = true;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.error(TAG, "Ad flow. onError, %s", error);
                    }

                    @Override
                    public void onLoadResult(int result) {
                        Logger.debug(TAG, "Ad flow. onLoadResult %d", result);

                    }
                }, vastPlayback);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        vastPlayback.onHostPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // AdsManager hears of every resume regardless of the ad config. The playback resumes only
        // when cast is connected and the network is available, and a cast disconnection exception
        // is logged and skips it.
        AdsManager.getInstance().onResume(this);
        try {
            if (castManager.isConnected() && NetworkUtils.isNetworkAvailable()) {
                vastPlayback.onHostResume();
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Logger.error(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AdsManager.getInstance().onStart(this);

    }

    /**
     * Only the superclass stop runs; AdsManager is not told of the stop, unlike start and resume.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
