/*
 * Base activity that ties an ad SDK's lifecycle and a VastPlayer to the activity's own lifecycle,
 * and decides at creation how an ad is obtained. onCreate builds the Handler, the VastPlayer
 * driven by that handler, and the cast manager. When ads are enabled and the device is not
 * ad-free, it either takes an ad that is already ready or asks AdsManager to load one. Either
 * success path sets adLoaded. The lifecycle callbacks forward to AdsManager, pause and resume also
 * suspend and resume the ad player, and the AdPlaybackCallback methods pass play, pause and stop
 * straight to the player.
 */
package com.pribenia.cast.activity.base;

import android.os.Bundle;
import android.os.Handler;

import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.pribenia.cast.castlib.CastManager;
import com.pribenia.cast.ads.AdPlaybackCallback;
import com.pribenia.cast.utils.App;
import com.pribenia.cast.utils.MediaUrlUtils;
import com.pribenia.cast.utils.DeviceUtils;
import com.pribenia.cast.utils.ads.VastPlayer;
import com.fenveto.AdsManager;
import com.fenveto.LoadAdsListener;

public abstract class NonTranscodedAdPlayerActivityAbstract extends AdInitActivityAbstract implements Handler.Callback, AdPlaybackCallback {
    /**
     * Set true once an ad is ready or a load request reports code 200; it stays false when ads are
     * off or a load fails.
     */
    protected boolean adLoaded;
    /**
     * Created in onCreate, so every lifecycle and callback method below depends on onCreate having
     * run first.
     */
    VastPlayer adPlayer;
    protected CastManager castManager;
    /**
     * Routes messages to this activity's Handler.Callback; it is given to the VastPlayer when the
     * player is built.
     */
    public Handler handler;


    @Override
    protected void onPause() {
        super.onPause();
        AdsManager.getInstance().onPause(this);
        adPlayer.suspend();
    }


    @Override
    public void onStart() {
        super.onStart();
        AdsManager.getInstance().onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AdsManager.getInstance().onStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsManager.getInstance().onResume(this);

        try {
            // Resumes only when remote media is loaded and the current URL contains "vast". The
            // null check must come before contains so that an absent URL is skipped and does not
            // throw.
            if (castManager.isRemoteMediaLoaded() && MediaUrlUtils.getCurrentUrl() != null && MediaUrlUtils.getCurrentUrl().contains("vast")) {
                adPlayer.resume();
            }
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and player must exist before the ad branches, because the external-player
        // path hands adPlayer to AdsManager.
        handler = new Handler(this);
        adPlayer = new VastPlayer(this, handler);
        castManager = CastManager.getInstance();
        if (DeviceUtils.shouldShowAds() && !DeviceUtils.isAdFree()) {
            // On this path the player is given to AdsManager, either directly when an ad is ready
            // or as the third argument to loadAds.
            if (App.useExternalVastPlayer(getApplicationContext())) {
                // VAST ads are played through our own player
                if (AdsManager.getInstance().isAdReady()) {
                    AdsManager.getInstance().setExternalVastPlayback(adPlayer);
                    adLoaded = true;
                } else {
                    AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                        // Load results and errors are ignored, so in those cases adLoaded keeps
                        // its current value.
                        @Override
                        public void onLoadResult(int i) {

                        }

                        @Override
                        public void onError(String s) {

                        }

                        @Override
                        public void onAdRequestResult(int adRequestCode, String responseMessage) {
                            // Only code 200 counts as success; any other code, such as 204, leaves
                            // adLoaded false.
                            if (200 == adRequestCode) {
                                adLoaded = true;
                            }
                        }
                    }, adPlayer);
                }
            } else {

                // Here AdsManager never receives adPlayer, so an ad is only marked as loaded.
                if (AdsManager.getInstance().isAdReady()) {
                    adLoaded = true;
                } else {
                    AdsManager.getInstance().loadAds(this, new LoadAdsListener() {
                        @Override
                        public void onLoadResult(int i) {

                        }

                        @Override
                        public void onError(String s) {

                        }

                        @Override
                        public void onAdRequestResult(int adRequestCode, String responseMessage) {
                            if (200 == adRequestCode) {
                                adLoaded = true;
                            }
                        }
                    });
                }

            }
        }

    }

    @Override
    public void playAd() {
        adPlayer.play();
    }

    @Override
    public void pauseAd() {
        adPlayer.pause();
    }

    @Override
    public void stopAd() {
        adPlayer.stop();
    }

    protected abstract void setupPlayer();
}
