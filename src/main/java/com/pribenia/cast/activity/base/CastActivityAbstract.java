/*
 * Provides a base activity that joins a Cast session when Google Play services allow it and turns
 * cast requests into loads on the receiver. Each cast entry point either loads at once while
 * connected, or calls selectTvPlayback and stores the request in a pending field. The session
 * listener's connect handler then replays one pending request in a fixed priority order. External
 * VIEW intents move through an UNDEFINED, SCHEDULED, READY, DONE state machine.
 * invalidateOptionsMenu promotes SCHEDULED to READY, and a main-thread runnable polls every 500 ms
 * until a device is available. A single progress dialog, which locks screen orientation while
 * shown, is shared by all these paths.
 */
package com.pribenia.cast.activity.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.pribenia.cast.R;
import com.pribenia.cast.activity.FfmpegActivity;
import com.pribenia.cast.chromecast.CastSessionHelper;
import com.pribenia.cast.chromecast.listeners.MediaListener;
import com.pribenia.cast.chromecast.listeners.SessionListener;
import com.pribenia.cast.events.EventChromeCastConnection;
import com.pribenia.cast.explorer.common.CacheHelper;
import com.pribenia.cast.explorer.common.ExplorerFiles;
import com.pribenia.cast.explorer.common.ExplorerUtils;
import com.pribenia.cast.queue.QueueDataProvider;
import com.pribenia.cast.ui.ChooserLauncher;
import com.pribenia.cast.ui.dialog.metadata.MovieMetadataDialog;
import com.pribenia.cast.ui.dialog.metadata.MovieMetadataListener;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.CacheVideoItem;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.FileNameUtils;
import com.pribenia.cast.utils.MediaInfoCache;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.TinyDbWrap;
import com.pribenia.cast.utils.TranscodeHelper;
import com.pribenia.cast.utils.ads.AdRequester;
import com.pribenia.cast.utils.server.MediaQueueHelper;

import org.greenrobot.eventbus.EventBus;

import com.pribenia.cast.utils.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import jcifs.smb.SmbFile;

import org.apache.commons.io.FilenameUtils;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Subclasses supply selectTvPlayback and isCastAvailable. Every castX path asks selectTvPlayback
 * to begin device selection, and it stores a pending request only when that call returns true.
 */
public abstract class CastActivityAbstract extends InAppPurchaseActivity implements CastCallbacks {

    /**
     * Stays null when Play services are not SUCCESS or when Cast initialisation throws in
     * onCreate. Methods that pass it on do not check for null themselves.
     */
    protected CastContext castContext;

    protected SessionManager sessionManager;

    /**
     * Registered for CastSession events in onCreate and removed in onDestroy. Its connect handler
     * is what drains the pending requests.
     */
    protected SessionManagerListener<CastSession> sessionListener;
    /**
     * Set to true when Play services report anything but SUCCESS, or when the Cast context fails
     * with a message containing "no acceptable module found". Other initialisation failures are
     * only logged and leave it false.
     */
    protected boolean chromecastUnavailable=false;
    /**
     * UNDEFINED means no intent is waiting; onPause also resets to it. SCHEDULED is set for the
     * launch intent in onCreate. READY is set by onNewIntent or by the next invalidateOptionsMenu.
     * DONE is set after processNewIntent has cast the URI.
     */
    public enum IntentProcessingState {
        UNDEFINED,
        SCHEDULED,
        READY,
        DONE
    }

    /**
     * Null until onCreate's Cast initialisation sets UNDEFINED, or until the first onPause.
     * scheduleIntent accepts a new intent only while this is UNDEFINED.
     */
    protected IntentProcessingState intentState;
    /**
     * At most one dialog exists at a time, and null means none is shown. showProgress,
     * dismissProgress and the dialog's own cancel listener keep this in step with the orientation
     * lock.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Captured by scheduleIntent and cleared only after a successful processNewIntent.
     * hasExternalIntentData requires its data to be non-null and intentAction to equal
     * ACTION_VIEW.
     */
    private Intent pendingIntent;
    private String intentAction;
    /**
     * Set when a Dropbox pick is requested without a connection. onConnected opens the chooser and
     * clears it, and clearPendingItems leaves it untouched.
     */
    private boolean pendingChooser = false;

    public abstract boolean selectTvPlayback();

    public abstract boolean isCastAvailable();

    /**
     * Holds an item whose interstitial ad is showing; playPendingAd replays it. It is separate
     * from the connection queue below and is never cleared by clearPendingItems.
     */
    private CacheVideoItem pendingAdItem = null;
    /**
     * Each of these pending fields is filled when a request arrives while disconnected.
     * onConnected consumes only the first non-null one, in this order: transcoded, http, chooser,
     * local, unsupported, mediaInfo. The rest wait for a later connection or for clearPendingItems
     * on disconnect.
     */
    private CacheVideoItem pendingHttpItem = null;
    private CacheVideoItem pendingTranscodedItem = null;
    private CacheVideoItem pendingLocalItem = null;
    private CacheVideoItem pendingUnsupportedItem = null;
    private MediaInfo pendingMediaInfo = null;

    /**
     * Bound to the main looper, so the intent runnable and its retries always run on the UI
     * thread, whatever thread posts them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Polls until a device is usable, then processes a READY intent. DONE stops polling silently,
     * while UNDEFINED and SCHEDULED keep retrying.
     */
    private Runnable intentRunnable = new Runnable() {

        // Lives as long as the runnable and is never reset. Once the 35 retries are used up, each
        // later scheduleRetry shows the no-device dialog at once.
        private int retryCounter = 0;

        @Override
        public void run() {

            Logger.debug("INTENT: intent runnable; schedule");
            // Both checks must fail to keep waiting. Either an available cast device or an
            // existing connection lets the state checks below run.
            if (!isCastAvailable() && !isChromecastConnected()) {
                Logger.debug("INTENT: runRecurently");
                scheduleRetry();
            } else if (intentState == IntentProcessingState.READY) {
                Logger.debug("INTENT: doOnNewIntentProcessing");
                processNewIntent();
            } else if (intentState != IntentProcessingState.DONE) {
                Logger.debug("INTENT: else runRecurently");
                scheduleRetry();
            }
        }

        private void scheduleRetry() {
            // 35 retries at 500 ms each give about 17.5 seconds of waiting before the no-device
            // dialog appears.
            if (retryCounter < 35) {
                retryCounter++;
                mainHandler.postDelayed(this, 500);
            } else {
                final AlertDialog dialog = createNoDeviceDialog();
                // These setButton calls replace the plain OK button built by createNoDeviceDialog.
                // OK re-posts the runnable, so polling resumes. With the counter already at 35, a
                // still-missing device reopens this dialog on the next run.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mainHandler.post(intentRunnable);
                    }
                });
                // Cancel only dismisses the spinner and this dialog. Nothing is re-posted, so
                // polling stops and the intent stays in its current state.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Cleared only by onDisconnected here; any other writer is outside this class.
     */
    protected boolean processingIntent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data URI saved by onSaveInstanceState lets a recreated activity, for example after
        // rotation, skip scheduling the same intent a second time.
        String lastIntent = null;
        if (savedInstanceState != null) {
            lastIntent = savedInstanceState.getString("intentData");
        }

        // Initialize the Cast context.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Every Cast setup, including registration of the listener and intent scheduling, happens
        // only on this branch. Without Play services the activity runs with null Cast fields and a
        // null intentState.
        if( code == ConnectionResult.SUCCESS ) {
            try {
                castContext = CastContext.getSharedInstance(this);
                sessionManager = castContext.getSessionManager();
            
                // Each onX callback casts the generic Session to CastSession and forwards it to
                // the matching handleX override below. Those overrides call super first and then
                // add this activity's UI and state work.
                sessionListener = new SessionListener(false) {
                    // Starts when the listener is created and is reset on every showErrorDialog
                    // call. It therefore measures time since creation or since the last session
                    // error.
                    private long sessionStartTime=System.currentTimeMillis();

                    @Override
                    public void onSessionEnded(Session session, int error) {
                        handleSessionEnded((CastSession) session, error);
                    }

                    @Override
                    public void onSessionResumeFailed(Session session, int error) {
                        handleSessionResumeFailed((CastSession) session, error);
                    }

                    @Override
                    public void onSessionResumed(Session session, boolean wasSuspended) {
                        handleSessionResumed((CastSession) session, wasSuspended);
                    }

                    @Override
                    public void onSessionResuming(Session session, String s) {
                        handleSessionResuming((CastSession) session, s);
                    }

                    @Override
                    public void onSessionStartFailed(Session session, int error) {
                        handleSessionStartFailed((CastSession) session, error);
                    }

                    @Override
                    public void onSessionStarted(Session session, String s) {
                        handleSessionStarted((CastSession) session, s);
                    }

                    @Override
                    public void onSessionStarting(Session session) {
                        handleSessionStarting((CastSession) session);
                    }


                    @Override
                    public void handleSessionStarted(CastSession session, String sessionId) {
                        super.handleSessionStarted(session, sessionId);
                        // onConnected replays pending work, or reports the connection, before
                        // stopBusy ends the busy state begun in handleSessionStarting.
                        onConnected();
                        ChromecastApplication.getInstance().stopBusy();
                    }

                    @Override
                    public void handleSessionResumed(CastSession session, boolean wasSuspended) {
                        super.handleSessionResumed(session, wasSuspended);
                        // Besides refreshing the menu, this promotes a SCHEDULED intent to READY
                        // so that the polling runnable can process it.
                        invalidateOptionsMenu();
                        TinyDbWrap.INSTANCE.getTinyDb().putBoolean("CONNECTED", true);
                        // A resumed session does not replay pending requests. It only removes the
                        // spinner when nothing is waiting.
                        finishIfIdle();
                        ChromecastApplication.getInstance().stopBusy();
                    }

                    @Override
                    public void handleSessionStarting(CastSession session) {
                        // startBusy runs before super, and the matching stopBusy runs in the
                        // started, failed or resumed handlers.
                        ChromecastApplication.getInstance().startBusy();
                        super.handleSessionStarting(session);
                        CastActivityAbstract.this.showLoading();
                    }

                    @Override
                    public void handleSessionResuming(CastSession session, String sessionId) {
                        ChromecastApplication.getInstance().startBusy();
                        super.handleSessionResuming(session, sessionId);
                        CastActivityAbstract.this.showLoading();
                    }

                    @Override
                    public void handleSessionStartFailed(CastSession session, int error) {
                        super.handleSessionStartFailed(session, error);
                        showErrorDialog(error);
                        finishIfIdle();
                        ChromecastApplication.getInstance().stopBusy();
                    }

                    @Override
                    public void handleSessionResumeFailed(CastSession session, int error) {
                        super.handleSessionResumeFailed(session, error);
                        showErrorDialog(error);
                        finishIfIdle();
                        ChromecastApplication.getInstance().stopBusy();
                    }

                    @Override
                    public void handleSessionEnded(CastSession session, int error) {
                        // try/finally makes sure stopBusy runs even if super, the error dialog or
                        // the disconnect cleanup throws.
                        ChromecastApplication.getInstance().startBusy();
                        try {
                            super.handleSessionEnded(session, error);
                            showErrorDialog(error);
                            onDisconnected();
                        } finally {
                            ChromecastApplication.getInstance().stopBusy();
                        }
                    }

                    // Keeps the spinner up while any request or chooser launch is waiting, because
                    // that work still has to run when a session starts.
                    private void finishIfIdle() {
                        if (pendingTranscodedItem == null && pendingHttpItem == null && !pendingChooser && pendingLocalItem == null && pendingUnsupportedItem == null && pendingMediaInfo==null) {
                            dismissProgress();
                        }
                    }

                    private void onConnected() {
                        TinyDbWrap.INSTANCE.getTinyDb().putBoolean("CONNECTED", true);
                        CastSessionHelper.onSessionStarted();

                        // The listener counts metadata updates. The spinner is dismissed on the
                        // first status update that follows more than two of them. For example,
                        // three metadata updates and then a status update dismiss it and reset the
                        // count to 0, while two metadata updates followed by status updates do
                        // nothing.
                        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(CastActivityAbstract.this);
                        if(remoteMediaClient != null) {
                            remoteMediaClient.addListener(new MediaListener(false) {
                                int countMetadataUpdate = 0;

                                @Override
                                public void onMetadataUpdated() {
                                    // sometimes status can't update immediately when metadata updated
                                    countMetadataUpdate++;
                                    Logger.debug("media-listener ready to dismissing progress dialog because of metadata: " + countMetadataUpdate);
                                }

                                @Override
                                public void onStatusUpdated() {
                                    if (countMetadataUpdate > 2) {
                                        Logger.debug("media-listener dismissing progress dialog because of status: " + countMetadataUpdate);
                                        dismissProgress();
                                        countMetadataUpdate = 0;
                                    }
                                }
                            });
                        }

                        invalidateOptionsMenu();
                        // Only one branch runs per connection, so a second pending request of a
                        // lower priority stays queued. The Connected event is posted only when
                        // nothing was pending.
                        if (pendingTranscodedItem != null) {
                            loadTranscodedMetadata(pendingTranscodedItem);
                            pendingTranscodedItem = null;
                        } else if (pendingHttpItem != null) {
                            loadHttpMetadata(pendingHttpItem);
                            pendingHttpItem = null;
                        } else if (pendingChooser) {
                            openDropboxChooser();
                            pendingChooser = false;
                        } else if (pendingLocalItem != null) {
                            loadLocalMetadata(pendingLocalItem);
                            pendingLocalItem = null;
                        } else if (pendingUnsupportedItem != null) {
                            doCastNotSupported(pendingUnsupportedItem);
                            pendingUnsupportedItem = null;
                        } else if (pendingMediaInfo!=null){
                            CastActivityAbstract.this.castMedia(pendingMediaInfo);
                            pendingMediaInfo=null;
                        } else {
                            EventBus.getDefault().post(new EventChromeCastConnection(EventChromeCastConnection.EventType.Connected));
                            dismissProgress();
                        }
                    }

                    private void showErrorDialog(final int error) {
                        // For example, an error 2 s after the listener was created, or 2 s after a
                        // previous error, gives sessionTime 2000. The session still ends, but no
                        // dialog appears.
                        long sessionTime=System.currentTimeMillis()-sessionStartTime;
                        sessionStartTime=System.currentTimeMillis();
                        // Error codes -1 and 2100 end the session with stop-casting set to true,
                        // and the reconnect dialog follows only after more than 3000 ms. Any other
                        // code just resets the timer.
                        if ( error == -1 || error == 2100 ) {
                            sessionManager.endCurrentSession( true );

                            if(!isFinishing() && sessionTime > 3000 ) {
                                AlertDialog.Builder builder = new AlertDialog.Builder( CastActivityAbstract.this );
                                builder.setMessage( "Unfortunately an error occurred and casting was stopped.\nPlease try again or choose other media after reconnection." );
                                builder.setPositiveButton( "Reconnect", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick( DialogInterface dialog, int which ) {
                                        selectTvPlayback();
                                    }
                                } );
                                builder.setNegativeButton( "Cancel", null );
                                builder.show();
                            }
                        }
                    }

                    void onDisconnected() {
                        // Device got disconnected
                        TinyDbWrap.INSTANCE.getTinyDb().putBoolean("CONNECTED", false);
                        // The remote queue is cleared while the client is still reachable, before
                        // resetState and the loss of the pending requests.
                        cleanMediaQueue();
                        CastUtils.resetState();

                        invalidateOptionsMenu();

                        dismissProgress();
                        // Drops every pending request except the Dropbox chooser flag and the ad
                        // item, so reconnecting later does not replay stale casts.
                        clearPendingItems();
                        processingIntent=false;
                    }
                };
                sessionManager.addSessionManagerListener(sessionListener, CastSession.class);

                intentState= IntentProcessingState.UNDEFINED;
                if( getIntent() != null && getIntent().getData() != null ) {
                    String uri = getIntent().getData().toString();
                    // Compared case-insensitively with the saved URI. A fresh launch, with no
                    // saved value, or a different URI is scheduled, and only as SCHEDULED, so it
                    // waits for the next menu invalidation.
                    if (lastIntent == null || !uri.equalsIgnoreCase(lastIntent)) {
                        scheduleIntent(getIntent(), IntentProcessingState.SCHEDULED);
                    }
                }

            }catch ( Throwable t ) {
                if(t.getMessage() != null && t.getMessage().toLowerCase().contains("no acceptable module found")){
                    chromecastUnavailable=true;
                }else {
                    Logger.error(t);
                }
            }
        }
        else {
            chromecastUnavailable=true;
        }
    }

    /**
     * Acts only from UNDEFINED, so an intent that arrives while another is SCHEDULED, READY or
     * DONE is ignored. READY processes immediately, while SCHEDULED waits for
     * invalidateOptionsMenu.
     */
    private void scheduleIntent(Intent intent,IntentProcessingState state) {
        Logger.debug("INTENT: schedule intent");
        if (intentState == IntentProcessingState.UNDEFINED) {
            pendingIntent = intent;
            intentAction = intent.getAction();
            intentState = state;
            if (state == IntentProcessingState.READY) {
                processIntent();
            }
        }
    }


    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        Logger.debug("invalidateOptionsMenu");
        if (intentState == IntentProcessingState.SCHEDULED) {
            intentState = IntentProcessingState.READY;
        }
    }


    /**
     * Clears the helper's queue item, then asks the receiver to remove every item ID in its
     * current queue, and finally resets the local queue provider. An empty remote queue sends an
     * empty ID array, and the null argument passes no custom data.
     */
    public void cleanMediaQueue() {
        Logger.debug("cleanMediaQueueData()");
        MediaQueueHelper.setQueueItem(null);
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(this);
        if (remoteMediaClient != null) {
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus != null) {
                List<MediaQueueItem> queueItem = mediaStatus.getQueueItems();

                int[] itemIds = new int[queueItem.size()];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = queueItem.get(i).getItemId();
                }

                remoteMediaClient.queueRemoveItems(itemIds, null);
            }
        }
        QueueDataProvider.getInstance().reset();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener and any queued retries of the intent runnable, so neither runs
        // after the activity is gone.
        super.onDestroy();
        if( sessionManager != null ) {
            sessionManager.removeSessionManagerListener( sessionListener, CastSession.class);
        }
        if( mainHandler != null ) {
            mainHandler.removeCallbacks( intentRunnable );
        }
    }



    /**
     * resetState runs first for every load. Image content stops the receiver and loads through the
     * remote client only after the stop result arrives. Anything else goes through
     * CastUtils.loadMedia with the session manager.
     */
    private void loadMediaInfo(final MediaInfo mediaInfo) {
        CastUtils.resetState();

        if (mediaInfo.getContentType().startsWith("image/")){
            final RemoteMediaClient remoteMediaClient=CastUtils.getRemoteMediaClient(this);
            if (remoteMediaClient==null){
                if(!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setMessage("It seems that Chromecast became unavailable.\nPlease try again.")
                            .setPositiveButton(R.string.cast_tracks_chooser_dialog_ok, null)
                            .show();
                }
            }else {
                // The load is chained in the stop callback, so the queue reset and the new load
                // always follow the stop.
                remoteMediaClient.stop()
                        .setResultCallback(new ResultCallback() {

                            @Override
                            public void onResult(@NonNull Result result) {
                                handleStopResult((RemoteMediaClient.MediaChannelResult) result);
                            }

                            public void handleStopResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                                Logger.debug("media-listener STOP done");
                                QueueDataProvider.getInstance().reset();
                                remoteMediaClient.load(mediaInfo);
                            }
                        });
            }
        }else {
            CastUtils.loadMedia(mediaInfo, null, CastActivityAbstract.this, sessionManager);
        }
    }


    @Override
    public void castMedia(MediaInfo mediaInfo) {
        Logger.debug("castMedia");
        if (isChromecastConnected()){
            loadMediaInfo(mediaInfo);
        } else if (selectTvPlayback()) {
            showWaitToast();
            pendingMediaInfo=mediaInfo;
        }
    }


    /**
     * prepareCasting runs only on the connected path. The queued path reaches doCastNotSupported
     * directly from onConnected.
     */
    public void castNotSupportedItem(CacheVideoItem item) {
        Logger.debug("castNotSupportedCacheVideoItem name = %s", item.getFileName());

        if (isChromecastConnected()) {
            CastUtils.prepareCasting(this);
            doCastNotSupported(item);
        } else if (selectTvPlayback()) {
            showWaitToast();
            pendingUnsupportedItem = item;
        }
    }


    /**
     * Replays the item remembered while an interstitial ad was showing. Supported items load after
     * a 2000 ms delay, while unsupported ones go to castNotSupportedItem and pendingAdItem keeps
     * its value.
     */
    public void playPendingAd(){
        Logger.debug("AdsManager play now: " + (pendingAdItem != null ? pendingAdItem.getFileName() : null));
        if (pendingAdItem!=null) {
            final CacheVideoItem item = pendingAdItem;
            if (item.getSupported()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The Handler is created inside the UI-thread runnable, so it binds to the
                        // main looper and the 2000 ms delayed load also runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // The item becomes the helper's autoplay queue entry, with a
                                // 20-second preload, before the load replaces receiver playback.
                                MediaQueueHelper.setQueueItem(new MediaQueueItem.Builder(item.getMediaInfo())
                                        .setAutoplay(true)
                                        .setPreloadTime(20)
                                        .build());
                                pendingAdItem=null;
                                doPlayNow(item.getMediaInfo());
                            }
                        }, 2000);

                    }
                });
            } else {
                castNotSupportedItem(item);
            }
        }
    }

    /**
     * A null item does nothing. Unsupported items go to castNotSupportedItem, and supported ones
     * are loaded after a 2000 ms delay, possibly behind an interstitial ad.
     */
    public void playNow(final CacheVideoItem item) {
        if (item != null) {
            Logger.debug("onPlayNow name = %s", item.getFileName());

            if (item.getSupported()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                MediaQueueHelper.setQueueItem(new MediaQueueItem.Builder(item.getMediaInfo())
                                        .setAutoplay(true)
                                        .setPreloadTime(20)
                                        .build());

                                // When an ad will show, the load waits for onClosed and the item
                                // is kept as pendingAdItem. Otherwise the item loads immediately
                                // and any older ad item is forgotten.
                                final boolean willShowAd = AdRequester.showInterstitial(CastActivityAbstract.this, new AdRequester.InterstitialCallback() {
                                    @Override
                                    public void onClosed() {
                                        doPlayNow(item.getMediaInfo());
                                    }
                                });

                                if (willShowAd) {
                                    pendingAdItem=item;
                                } else {
                                    pendingAdItem=null;
                                    doPlayNow(item.getMediaInfo());
                                }
                            }
                        }, 2000);


                    }
                });
            } else {
                castNotSupportedItem(item);
            }

        }
    }

    /**
     * Stops current playback and then resets state and loads in the stop callback. Without a
     * remote client it resets and loads directly through CastUtils.
     */
    public void doPlayNow(final MediaInfo mediaInfo){
        Logger.debug("doPlayNow");
        final RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(this);
        if (remoteMediaClient != null) {
            remoteMediaClient.stop().setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    handleStopResult((RemoteMediaClient.MediaChannelResult) result);
                }
                public void handleStopResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                    CastUtils.resetState();
                    QueueDataProvider.getInstance().reset();
                    CastUtils.loadMedia(mediaInfo, null, CastActivityAbstract.this, sessionManager);
                }
            });
        }else{
            CastUtils.resetState();
            CastUtils.loadMedia(mediaInfo, null, CastActivityAbstract.this, sessionManager);
        }
    }

    /**
     * Synchronized on the activity. It drops the item when the activity is finishing, so no load
     * starts from a closing screen.
     */
    synchronized void playWhenActive(final CacheVideoItem item){
        if(!isFinishing()){
            playNow(item);
        }
    }

    @Override
    public void castHttp(final CacheVideoItem videoItem) {
        Logger.debug("castHttp name = %s", videoItem.getFileName());
        if (isChromecastConnected()) {
            showLoading();
            loadHttpMetadata(videoItem);
        } else if (selectTvPlayback()) {
            pendingHttpItem = videoItem;
        }
    }

    @Override
    public void castTranscodedHttp(final CacheVideoItem videoItem) {
        Logger.debug("castTrascodedHttp, videoItem = " + videoItem);

        // A null support flag means the item has not been probed yet. The probe callback fills in
        // duration and support before the connection check.
        if (videoItem.getSupported() == null) {
            showLoading();

            for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                Logger.trace("  " + ste.toString());
            }

            TranscodeHelper.probe(videoItem, new TranscodeHelper.TranscodeCallback() {
                @Override
                public void onResult(boolean canTranscode) {

                    // Duration comes from the cache or is set to 0 when it is unknown. Support
                    // comes from the cache or else from the extension: endsWith is case-sensitive,
                    // so "a.mkv" is supported but "a.MKV" is not.
                    final Long duration = CacheHelper.findDuration(videoItem);
                    if(duration != null) {
                        videoItem.setDuration(duration);
                    } else {
                        videoItem.setDuration(0);
                    }
                    Boolean isSuported = CacheHelper.isSupported(videoItem.getPath());
                    if(isSuported == null) {
                        if ((videoItem.getPath().endsWith(".mp4") || videoItem.getPath().endsWith(".mkv"))){
                            videoItem.setSupported(true);
                        }else{
                            videoItem.setSupported(false);
                        }
                    } else {
                        videoItem.setSupported(isSuported);
                    }


                    // Connection is checked again inside the callback, not taken from the time of
                    // the request, and the item is queued when selection starts.
                    if (isChromecastConnected()) {
                        loadTranscodedMetadata(videoItem);
                    } else if (selectTvPlayback()) {
                        pendingTranscodedItem = videoItem;
                    }
                }
            });
        } else {
            if (isChromecastConnected()) {
                CastUtils.prepareCasting(this);
                loadTranscodedMetadata(videoItem);
            } else if (selectTvPlayback()) {
                pendingTranscodedItem = videoItem;
            }
        }
    }

    /**
     * Launches the Dropbox chooser for direct links with request code 666, which onActivityResult
     * matches. An IllegalStateException from the chooser is only logged.
     */
    private void openDropboxChooser() {
        try {
            DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
            mChooser.forResultType( DbxChooser.ResultType.DIRECT_LINK).launch(this, 666);
        } catch (IllegalStateException e) {
            Logger.error(e);
        }
    }

    /**
     * Opens the chooser at once when connected. Otherwise the launch is deferred to onConnected
     * through pendingChooser.
     */
    public void chooseFromDropbox() {
        if (isChromecastConnected()) {
            openDropboxChooser();
        } else if (selectTvPlayback()) {
            pendingChooser = true;
        }
    }

    /**
     * A duration strictly between 0 and 7000 only shows a message. A duration of 0 or at least
     * 7000 goes to FfmpegActivity, with the item under "video_item" inside a bundle stored as
     * "bundle", and its path and duration under the extra names FfmpegActivity reads.
     */
    private void doCastNotSupported(CacheVideoItem item) {
        Logger.debug("doCastNotSupportedCacheVideoItem name = %s", item.getFileName());
        if (item.getDuration() > 0 && item.getDuration() < 7000) {
            if(!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.supported_transcode_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dismissProgress();
                                dialogInterface.dismiss();
                            }
                        }).show();
            }
        } else {
            // Transcoding is prepared before FfmpegActivity starts, for items whose duration is 0
            // or at least 7000.
            CastUtils.prepareTranscoding(this, item);
            Intent explorerIntent = new Intent(this, FfmpegActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("video_item", item);
            explorerIntent.putExtra("bundle", bundle);
            explorerIntent.putExtra(getString(R.string.video_path_extra_string), item.getPath());
            explorerIntent.putExtra(getString(R.string.ffmpeg_arg_video_duration), item.getDuration());
            startActivity(explorerIntent);
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can show the toast.
     */
    public void showWaitToast(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CastActivityAbstract.this, "Please wait for chromecast to load!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Also releases the orientation lock set by showProgress. While the activity is finishing it
     * does nothing, and the field keeps its dialog.
     */
    public void dismissProgress() {
        Logger.debug("rotation dismissProgress");
        if (mProgressDialog != null && !isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void showProgress(String message) {
        // startProgressBusy is called on every call, even when a dialog already exists and no new
        // one is created.
        ChromecastApplication.getInstance().startProgressBusy();
        try {
            Logger.debug("rotation showProgress");
            if (mProgressDialog == null && !isFinishing()) {

                // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices fall back to
                // NOSENSOR.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Lock screen orientation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }

                // The dialog is indeterminate and can be cancelled with back but not by touching
                // outside. Cancelling clears the field and unlocks orientation, just as
                // dismissProgress does.
                mProgressDialog = ProgressDialog.show(this, "", message, true, true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mProgressDialog = null;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                });
            }
        }catch (Exception e){
            Logger.error(e);
        }
    }

    public void showLoading() {
        showProgress(getResources().getString(R.string.loading));
    }

    public boolean isChromecastConnected() {
        return CastUtils.isConnected();
    }

    /**
     * The built-in OK button has no listener. intentRunnable replaces both buttons on the dialog
     * it creates.
     */
    protected AlertDialog createNoDeviceDialog() {
        return new AlertDialog.Builder( this )
                .setTitle( "No Chromecast devices found." )
                .setMessage( "Please connect you Chromecacst and this mobile devices to the same Wi-Fi network.\n" +
                        "Restart Chromecast if they are connected already." )
                .setPositiveButton( getResources().getString(android.R.string.ok), null )
                .create();
    }

    /**
     * Request code 666 must match openDropboxChooser, and it is never passed to super. The label
     * falls back to getName() unchanged when formatting yields an empty string. Images dismiss progress
     * and open the viewer with the single link.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Check which request we're responding to
        if( requestCode == 666 ) {
            // Make sure the request was successful
            if( resultCode == RESULT_OK ) {
                DbxChooser.Result result = new DbxChooser.Result( data );
                Logger.debug( "Dropbox flow : Activity.RESULT_OK." );

                String link = result.getLink().toString();
                // The extension is stripped before formatName, so the label shown on the receiver
                // has no extension.
                String fileLabel = FileNameUtils.formatName( FilenameUtils.removeExtension( result.getName() ) );
                showLoading();
                CastUtils.castUrl( CastActivityAbstract.this, link, TextUtils.isEmpty( fileLabel ) ? result.getName() : fileLabel );

                if( ExplorerUtils.isImage( link ) ) {
                    dismissProgress();
                    ChooserLauncher.getInstance().show( CastActivityAbstract.this, result.getName(), 0, Collections.singletonList( link ) );
                }

            }
        }
        else {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        if( getIntent() != null && getIntent().getData() != null ) {
            outState.putString( "intentData", getIntent().getData().toString() );
        }
        super.onSaveInstanceState( outState );
    }

    @Override
    public void tryShowVideoCastDialog(final CacheVideoItem item) {
        Logger.debug("tryShowVideoCastDialog name = %s", item.getFileName());
        if (checkResolution(item) && checkFramerate(item, new Runnable() {
            @Override
            public void run() {
                loadAndCast(item);
            }
        })) {
            loadAndCast(item);
        }
    }

    /**
     * Shows the spinner, loads metadata in the background, then on the UI thread either casts or,
     * when disconnected, removes the spinner and queues the item once selection starts.
     */
    private void loadAndCast(final CacheVideoItem item){
        showLoading();
        prepareMetadata(item, new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (isChromecastConnected()) {
                    loadLocalMetadata(item);
                } else {
                    dismissProgress();
                    if (selectTvPlayback()) {
                        pendingLocalItem = item;
                    }
                }
                return null;
            }
        });
    }

    /**
     * continueWith runs the continuation on the UI thread even when the background load throws. An
     * item whose support is still unknown is marked unsupported.
     */
    private void prepareMetadata(final CacheVideoItem item, Continuation<Void, Void> continuation) {

        Task.callInBackground(new Callable<Void>(){
            @Override
            public Void call() throws Exception {
                MediaUtils.loadMetadata(item);

                if (item.getSupported() == null) {
                    item.setSupported(false);
                }
                return null;
            }
        }).continueWith(continuation, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns false only when the retriever reports an unsupported resolution. Errors while
     * reading are logged and treated as passing. The retriever is released and busy is ended in
     * every case.
     */
    private boolean checkResolution(final CacheVideoItem item) {
        ChromecastApplication.getInstance().startBusy();
        FFmpegMediaMetadataRetriever ffmpegMetadataRetriever = null;
        try {
            ffmpegMetadataRetriever = new FFmpegMediaMetadataRetriever();
            ffmpegMetadataRetriever.setDataSource(item.getPath());
            if (!MediaUtils.isResolutionSupported(ffmpegMetadataRetriever)) {
                if(!isFinishing()) {
                    new AlertDialog.Builder(CastActivityAbstract.this).setMessage(R.string.maximum_resolution_message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
                }
                return false;
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        } finally {
            if (ffmpegMetadataRetriever != null) ffmpegMetadataRetriever.release();
            ChromecastApplication.getInstance().stopBusy();
        }
        return true;
    }

    /**
     * Mirrors checkResolution, but the warning's OK button runs onAccept on the UI thread, so an
     * unsupported frame rate still casts once the user confirms.
     */
    private boolean checkFramerate(final CacheVideoItem item, final Runnable onAccept) {
        ChromecastApplication.getInstance().startBusy();
        FFmpegMediaMetadataRetriever ffmpegMetadataRetriever = null;
        try {
            ffmpegMetadataRetriever = new FFmpegMediaMetadataRetriever();
            ffmpegMetadataRetriever.setDataSource(item.getPath());
            if (!MediaUtils.isFramerateSupported(ffmpegMetadataRetriever)) {
                if(!isFinishing()) {
                    new AlertDialog.Builder(CastActivityAbstract.this).setMessage(R.string.supported_framerate_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            runOnUiThread(onAccept);
                        }
                    }).show();
                }
                return false;
            }
        } catch (Throwable throwable) {
            Logger.error(throwable);
        } finally {
            if (ffmpegMetadataRetriever != null) ffmpegMetadataRetriever.release();
            ChromecastApplication.getInstance().stopBusy();
        }
        return true;
    }

    @Override
    public void castFilePath(final String filePath) {
        Logger.debug("tryShowVideoCastDialog filePath = %s", filePath);
        loadAndCast(ExplorerFiles.isNetworkPath(filePath) ? new CacheVideoItem(filePath, null) : MediaUtils.createVideoItem(filePath));
    }

    /**
     * The threshold is 600000 ms, ten minutes. For example, a 15-minute item loads its metadata
     * through MovieMetadataDialog, while an item of exactly 600000 ms builds its MediaInfo
     * directly, caches it and casts at once.
     */
    void loadTranscodedMetadata(final CacheVideoItem item) {
        Logger.debug("loadTranscodedHttpMovieMetadata isSupported = %s videoDuration = %s", item.getSupported(), item.getDuration());
        if (item.getDuration() > 600000L) {
            new MovieMetadataDialog(item, new MovieMetadataListener() {
                @Override
                public void onMovieMetadataLoaded(MediaInfo mediaInfo) {
                    Logger.debug("onMovieMetadataLoaded mediaInfo = %b", mediaInfo != null);
                    item.setMediaInfo(mediaInfo);
                    CastUtils.castTranscodedItem(CastActivityAbstract.this, item);
                }
            }).load();
        } else {
            MediaInfo mediaInfo = MovieMetadataDialog.buildMediaInfo(item, null);
            item.setMediaInfo(mediaInfo);

            MediaInfoCache.getInstance().setMediaInfo(mediaInfo);
            CastUtils.castTranscodedItem(CastActivityAbstract.this, item);
        }
    }


    /**
     * Durations from 1 to 600000 ms cast with a title-only movie metadata and an empty track list.
     * A duration of 0, meaning unknown, or anything over ten minutes goes through
     * MovieMetadataDialog first.
     */
    void loadHttpMetadata(final CacheVideoItem item) {
        final long videoDuration = item.getDuration();
        Logger.debug("loadHttpMovieMetadata isSupported = %s videoDuration = %s", item.getSupported(), videoDuration);
        if (videoDuration != 0 && videoDuration <= 600000L) {
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, item.getVideoName());
            LinkedList<MediaTrack> mtl = new LinkedList<MediaTrack>();

            CastUtils.castMovie(this, item.getSubtitlePath(), item.getDuration(), metadata, mtl, item.getPath(), false);
        } else {
            new MovieMetadataDialog(item, new MovieMetadataListener() {
                @Override
                public void onMovieMetadataLoaded(final MediaInfo mediaInfo) {
                    Logger.debug("onMovieMetadataLoaded mediaInfo = %b", mediaInfo != null);
                    // The cast runs on the UI thread, since the metadata callback's thread is not
                    // fixed here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaInfo != null) {
                                if (item.isSelected() && mediaInfo.getMediaTracks() != null) {
                                }
                            }
                            showMovieInfo(mediaInfo);
                        }
                    });
                }

                // Uses the loaded metadata and tracks when present. A null MediaInfo falls back to
                // castMovieWithTitle, which uses the item's video name.
                private void showMovieInfo(MediaInfo mediaInfo) {
                    String file = item.getPath();
                    if (mediaInfo != null) {
                        CastUtils.castMovie(CastActivityAbstract.this, item.getSubtitlePath(), item.getDuration(), mediaInfo.getMetadata(), mediaInfo.getMediaTracks(), file, false);
                    } else {
                        CastUtils.castMovieWithTitle(CastActivityAbstract.this, item.getSubtitlePath(), 1, item.getVideoName(), file, false);
                    }
                }
            }).load();
        }
    }

    void loadLocalMetadata(final CacheVideoItem item) {
        final long videoDuration = item.getDuration();
        final boolean download = videoDuration > 600000L;
        Logger.debug("loadLocalMovieMetadata isSupported = %s videoDuration = %s download = %b", item.getSupported(), videoDuration, download);
        // Unlike the HTTP and transcoded paths, local items always go through MovieMetadataDialog,
        // whatever their duration.
        new MovieMetadataDialog(item, new MovieMetadataListener() {
            @Override
            public void onMovieMetadataLoaded(MediaInfo mediaInfo) {
                Logger.debug("onMovieMetadataLoaded mediaInfo = %b", mediaInfo != null);
                item.setMediaInfo(mediaInfo);
                // The item is played only when the activity is not finishing, through playNow and
                // its ad and delay handling.
                CastActivityAbstract.this.playWhenActive(item);
            }
        }).load();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("onNewIntent");

        scheduleIntent(intent,IntentProcessingState.READY);
    }

    /**
     * A non-VIEW intent or one without data resets the state to UNDEFINED. When no device is
     * usable it posts the polling runnable after 500 ms; otherwise it processes right away.
     */
    protected synchronized void processIntent() {
        Logger.debug("INTENT: do process");
        if(!hasExternalIntentData()) {
            intentState=IntentProcessingState.UNDEFINED;
        } else if (!isCastAvailable() && !isChromecastConnected()) {
            Logger.debug("INTENT: waiting for CC");
            mainHandler.postDelayed(intentRunnable, 500);
        } else {
            processNewIntent();
        }
    }


    private boolean hasExternalIntentData(){
        boolean res = pendingIntent != null && pendingIntent.getData() != null && Intent.ACTION_VIEW.equals(intentAction);
        Logger.debug("INTENT: doHaveExternalIntentData " + res);
        return res;
    }

    /**
     * The URI is URL-decoded as UTF-8, falling back to the raw string. It is logged as an
     * analytics event and cast, after which the intent is cleared and the state set to DONE, which
     * stops the polling runnable.
     */
    protected synchronized void processNewIntent() {
        Logger.debug("INTENT: doOnNewIntentProcessing");

        dismissProgress();

        if(!hasExternalIntentData()) {
            intentState=IntentProcessingState.UNDEFINED;
        } else {
            String uri =null;
            Logger.debug("INTENT: uri " + pendingIntent.getData().toString());
            try {
                uri = URLDecoder.decode(pendingIntent.getData().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error(e);
                uri = pendingIntent.getData().toString();
            }
            Answers.getInstance().logCustom(new CustomEvent("Intent")
                    .putCustomAttribute("uri", uri)
                    .putCustomAttribute("device",Build.MODEL));

            castFromUri(uri);

            Logger.debug("INTENT: done");
            pendingIntent = null;
            intentState=IntentProcessingState.DONE;
        }
    }

    /**
     * Matching uses a lowercased copy, while substrings are cut from the original so that path
     * case is kept. Any URI that no branch accepts ends in the not-supported dialog.
     */
    private void castFromUri(String uri) {

        boolean done=false;
        final String processedUrl=uri.toLowerCase();
        if(ExplorerFiles.isNetworkPath(processedUrl)){
            if (processedUrl.contains("/smb/")) {
                SmbFile mySmbFile=null;
                String smbUrl=uri.substring(processedUrl.indexOf("/smb/")).replaceFirst("/smb/","smb://");
                try {
                    mySmbFile = new SmbFile(smbUrl);
                } catch (MalformedURLException e) {
                    Logger.error(e);
                }
                Logger.debug("INTENT: castMegaMedia " + mySmbFile);
                CastUtils.castSmbFile(this, mySmbFile);
                done=true;
            } else {
                Logger.debug("INTENT: castHttp " + uri);
                CastUtils.castUrl(this, uri, null);
                done=true;
            }
        }else {

            String path=uri;
            boolean isLocal= processedUrl.startsWith("/storage/");
            if (!isLocal && processedUrl.startsWith("content://") && processedUrl.contains("/storage/")){
                path=uri.substring(uri.indexOf("/storage"));
                isLocal=true;
            }
            if (!isLocal && processedUrl.startsWith("file://")) {
                isLocal=true;
                path=path.substring(ContentResolver.SCHEME_FILE.length() + 3);
            }

            if (isLocal && !TextUtils.isEmpty(path)) {
                Logger.debug("INTENT: castLocalFile " + path);
                CastUtils.castLocalFile(this, new File(path));
                done = true;
            }
        }

        // The dialog receives the lowercased URL, not the decoded original.
        if(!done) {
            Logger.debug("INTENT: notSupportedFormatDialogShow " + processedUrl);
            dismissProgress();
            CastUtils.showNotSupportedFormatDialog(CastActivityAbstract.this, processedUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        intentState=IntentProcessingState.UNDEFINED;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After the reset in onPause, this branch is reached only when the state was set again
        // before resuming, for example by onNewIntent when the intent is still waiting for a
        // device.
        if( intentState == IntentProcessingState.SCHEDULED || intentState == IntentProcessingState.READY) {
            showLoading();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("rotation on stop");
        dismissProgress();
    }


    /**
     * Resets the five connection-queue fields. The chooser flag and pendingAdItem are left as they
     * are.
     */
    protected void clearPendingItems(){
        pendingHttpItem=null;
        pendingTranscodedItem=null;
        pendingLocalItem=null;
        pendingUnsupportedItem=null;
        pendingMediaInfo=null;
    }
}
