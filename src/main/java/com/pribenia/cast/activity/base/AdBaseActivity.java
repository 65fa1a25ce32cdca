/*
 * Unless the app is pro, this base activity sets up the ad SDKs once per process and drives VAST
 * ad playback on a cast device through a TvPlaybackController. It also passes each lifecycle step
 * on to the ad libraries. onCreate picks initAds or initAdsDisabled. SDK initialization reports
 * back asynchronously: it preloads ads, sets the shared adsInitialized flag and starts VAST. After
 * that, each onResume calls startVast, which either selects the external TV playback at once or
 * requests an ad and selects it on a 200 response; onPause suspends the controller again. The two
 * static flags are shared by every instance of every subclass in the process, and PlaybackControls
 * requests go straight to the controller.
 */
package com.pribenia.cast.activity.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.initlib.Initializer;
import com.pribenia.cast.playback.PlaybackControls;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.FileNameUtils;
import com.pribenia.cast.utils.ads.AdRequester;
import com.pribenia.cast.utils.ads.TvPlaybackController;
import com.staticads.lib.StaticAdsManager;

import com.pribenia.cast.utils.Logger;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import com.fenveto.C;
import com.fenveto.LoadAdsListener;
import com.fenveto.InitSdksListener;
import com.fenveto.AdsManager;
import com.fenveto.PlaybackType;

public abstract class AdBaseActivity extends AppCompatActivity implements PlaybackControls {


    /**
     * Becomes true only inside the init callback, after preloadAds, and is never set back to false
     * here, so later activities skip SDK setup and let onResume start VAST.
     */
    private static volatile boolean adsInitialized = false;
    /**
     * Set by every startVast call; the init callback checks it so VAST isn't started a second time
     * when a resume has already done so.
     */
    private static volatile boolean vastRequested = false;
    /**
     * Created only in initAds, so it stays null when ads weren't supported at creation; every use
     * checks for null.
     */
    TvPlaybackController castPlayback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Initializer.with(this).start();

        if (adsSupported()) {
            initAds();

            StaticAdsManager.onCreate(this);
        } else {
            initAdsDisabled();
        }
    }

    protected void initAds() {
        Logger.info("AdsManager. AdBaseActivity onCreate");

        // A new controller is made for each activity even when an earlier one already set up the
        // SDKs, since it is constructed with this activity.
        castPlayback = new TvPlaybackController(this);

        if (!adsInitialized) {
            C.initialize(this, false);


            AdsManager.getInstance().initSdks(this, new InitSdksListener() {
                @Override
                public void onInitResult(int i) {
                    Logger.info("AdsManager. Ads initiated. Init result:" + i);
                    JSONObject json = AdsManager.getInstance().getExtra();
                    if (json != null) {
                        Logger.info("AdsManager. playback : " + json.optString("playback"));
                    }

                    AdsManager.getInstance().preloadAds(AdBaseActivity.this);

                    // Set only after preloadAds, so onResume never starts VAST before ads are
                    // prepared.
                    adsInitialized = true;

                    if (!vastRequested) {
                        // runOnUiThread runs startVast on the main thread, at once if the callback
                        // is already on it and queued otherwise.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startVast();
                            }
                        });
                    }
                }

                @Override
                public void onError(String s) {
                    Logger.error("AdsManager. Init error:" + s);
                }
            });

            // Static ads are enabled only on this first-initialization path; later instances leave
            // the static ads state as it is.
            StaticAdsManager.enableAds();
        }
    }

    protected void initAdsDisabled() {
        StaticAdsManager.disableAds();
    }

    @Override
    protected void onDestroy() {
        if (adsSupported()) {
            // The pro check happens at destroy time, so a user who became pro while the activity
            // lived skips these calls.
            AdsManager.getInstance().onDestroy(this);

            StaticAdsManager.onDestroy(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        if (adsSupported()) {
            AdsManager.getInstance().onResume(this);

            if (adsInitialized) {
                Logger.info("AdsManager. onResume, adsInitialized case");

                // Runs on every resume once init has finished, so each return to the activity
                // re-selects playback or requests a new ad, and may resume the cast controller.
                startVast();
            }
        }

        super.onResume();

    }

    private void startVast() {
        Logger.info("AdsManager. initVast");
        vastRequested = true;
        // A ready ad is wired to playback now; otherwise requestAd fetches one and
        // selectTvPlayback runs from its callback.
        if (AdsManager.getInstance().isAdReady()) {
            selectTvPlayback();
        } else {
            requestAd();
        }

        // Independently of the ad choice, a connected session whose media is loaded but paused
        // gets the controller resumed, the counterpart of the suspend in onPause. Any failure
        // reaching the cast context or client is logged and swallowed, so the resume carries on.
        try {
            CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
            if (session != null && session.isConnected()) {
                RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
                if (remoteMediaClient.isPaused() && FileNameUtils.isMediaLoaded(remoteMediaClient)) {
                    if (castPlayback != null) {
                        castPlayback.resume();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.exception(e);
        }
    }

    @Override
    protected void onPause() {
        AdsManager.getInstance().onPause(this);
        if (adsSupported() && castPlayback != null) {
            castPlayback.suspend();
        }
        super.onPause();
    }


    @Override
    protected void onStart() {
        if (adsSupported()) {
            AdsManager.getInstance().onStart(this);
        }
        super.onStart();

        StaticAdsManager.onStart(this);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        if (adsSupported()) {
            AdsManager.getInstance().onStop(this);
        }
        super.onStop();

        StaticAdsManager.onStop(this);

        EventBus.getDefault().unregister(this);
    }

    private void requestAd() {
        AdRequester.request(this, new LoadAdsListener() {
            @Override
            public void onLoadResult(int responceCode) {
                Logger.info("AdsManager. onLoadResult %d", responceCode);
            }

            @Override
            public void onError(String s) {
                Logger.error("AdsManager. onError, %s", s);
            }

            @Override
            public void onAdRequestResult(int responceCode, String adContent) {
                Logger.info("AdsManager. onAdRequestResult, result : %d, ad: %s", responceCode, adContent);
                // Only response code 200 leads to selection; every other code is just logged.
                if (200 == responceCode) {
                    selectTvPlayback();
                }
            }
        });

    }

    private void selectTvPlayback() {
        // Reached both from startVast when an ad is already ready and from requestAd's callback,
        // and the playback type is read fresh each time.
        PlaybackType playbackType = AdsManager.getInstance().getPlaybackType();
        // The controller goes to AdsManager only for CAST or ALL. Otherwise it is cleared.
        if (playbackType == PlaybackType.CAST || playbackType == PlaybackType.ALL) {
            Logger.info("AdsManager. " + playbackType + " Set tv playback");
            AdsManager.getInstance().setExternalVastPlayback(castPlayback);
        } else {
            Logger.info("AdsManager. " + playbackType + " Set tv playback to null");
            AdsManager.getInstance().setExternalVastPlayback(null);
        }
    }

    @Override
    public void onPlayRequested() {
        // Each PlaybackControls request is dropped while no controller exists, which is the case
        // when ads were off at creation.
        if (castPlayback != null) {
            castPlayback.play();
        }
    }

    @Override
    public void onStopRequested() {
        if (castPlayback != null) {
            castPlayback.stop();
        }
    }

    @Override
    public void onPauseRequested() {
        if (castPlayback != null) {
            castPlayback.pause();
        }
    }


    /**
     * ChromecastApplication.isPro is read on every call, so a purchase made at runtime changes the result.
     */
    public boolean adsSupported() {
        Logger.info("AdsManager. ads supported: " + !ChromecastApplication.isPro);
        return !ChromecastApplication.isPro;
    }

}
