/*
 * Shows the Cast expanded controller screen with extra controls for media that is being transcoded
 * while it plays. The static loadMedia and loadQueueItem start playback on the main looper and
 * open this screen on the next status update. During the visible lifecycle, EventBus messages
 * carry the transcoded time and fps; these update the status text and the seek bar and limit
 * seeking to the part already transcoded. statusListener and the button setup read the shared
 * TranscodingService.state and Settings.isDisableRewinding flags to enable or disable the
 * previous, forward and seek controls. Session callbacks attach and detach the status listener as
 * Cast sessions start, resume and end.
 */
package com.pribenia.cast.chromecast;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.common.base.Strings;
import com.pribenia.cast.R;
import com.pribenia.cast.chromecast.listeners.MediaListener;
import com.pribenia.cast.chromecast.listeners.SessionListener;
import com.pribenia.cast.chromecast.subtitles.SubtitlesButtonController;
import com.pribenia.cast.events.EventBusMsg;
import com.pribenia.cast.queue.QueueDataProvider;
import com.pribenia.cast.queue.ui.QueueListViewActivity;
import com.pribenia.cast.ui.Settings;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.MediaUtils;
import com.pribenia.cast.utils.TranscodingService;

import com.pribenia.cast.utils.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExpandedControlsActivity extends ExpandedControllerActivity {

    /**
     * Non-null only while the loading dialog is up; showLoadingDialog checks it so that a second
     * dialog is never stacked, and the cancel and dismiss paths set it back to null.
     */
    private ProgressDialog loadingDialog;
    private CastContext castContext;
    private SeekBar seekBar;
    private ImageView previousButton;
    private ImageView forwardButton;
    private ImageView playlistButton;
    private ImageView subtitlesButton;

    /**
     * One shared instance, so the removeListener calls in onPause and detachStatusListener remove
     * exactly what was added. Each status update recomputes the enabled state of the controls and
     * closes the loading dialog once the receiver reports PLAYING.
     */
    private final RemoteMediaClient.Listener statusListener = new MediaListener(false) {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();

            boolean enableForwardAndSeek = true;
            // Controls are disabled here only when both conditions hold; for example, a running
            // transcode with rewinding allowed leaves all three enabled.
            if (TranscodingService.state == TranscodingService.State.Running && Settings.isDisableRewinding()) enableForwardAndSeek = false;

            if (previousButton != null) previousButton.setEnabled(enableForwardAndSeek);
            if (forwardButton != null) forwardButton.setEnabled(enableForwardAndSeek);
            if (seekBar != null) seekBar.setEnabled(enableForwardAndSeek);

            // Dismiss Loading dialog
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(ExpandedControlsActivity.this);
            if (remoteMediaClient != null) {
                if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    dismissLoadingDialog();
                }
            }
        }
    };

    /**
     * The generic Session callbacks cast to CastSession and forward to the cast-specific overrides
     * below. Each override calls super first and then attaches or detaches statusListener, so the
     * listener follows the session across start, resume and end.
     */
    private SessionManagerListener<CastSession> sessionListener = new SessionListener(false) {
        @Override
        public void onSessionEnded(Session session, int error) {
            onCastSessionEnded((CastSession) session, error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            onCastSessionResumed((CastSession) session, wasSuspended);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            onCastSessionStarted((CastSession) session, sessionId);
        }

        @Override
        public void onCastSessionStarted(CastSession session, String sessionId) {
            super.onCastSessionStarted(session, sessionId);
            attachStatusListener();
        }

        @Override
        public void onCastSessionResumed(CastSession session, boolean wasSuspended) {
            super.onCastSessionResumed(session, wasSuspended);
            attachStatusListener();
        }

        @Override
        public void onCastSessionEnded(CastSession session, int error) {
            super.onCastSessionEnded(session, error);
            detachStatusListener();
        }

        // The client is looked up at call time because a new or resumed session has its own
        // RemoteMediaClient.
        private void attachStatusListener() {
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(ExpandedControlsActivity.this);
            if (remoteMediaClient != null) remoteMediaClient.addListener(statusListener);
        }

        private void detachStatusListener() {
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(ExpandedControlsActivity.this);
            if (remoteMediaClient != null) remoteMediaClient.removeListener(statusListener);
        }
    };

    /**
     * Posting to the main looper lets this be called from any thread. A one-shot listener opens
     * this screen on the first status update, and only then is the current playback stopped. The
     * load is sent from the stop callback, whatever the stop result, so it always follows the
     * stop. An exception thrown inside the runnable is logged there and never reaches the caller,
     * because the runnable runs later.
     */
    public static void loadMedia(final Context context, final RemoteMediaClient remoteMediaClient, final MediaInfo mediaInfo, final boolean autoPlay, final int position) {
        new Handler(ChromecastApplication.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener removes itself after starting the activity, so each load opens
                    // the screen only once.
                    remoteMediaClient.addListener(new MediaListener(false) {
                        @Override
                        public void onStatusUpdated() {
                            super.onStatusUpdated();
                            Intent intent = new Intent(context, ExpandedControlsActivity.class);
                            context.startActivity(intent);
                            remoteMediaClient.removeListener(this);
                        }
                    });

                    remoteMediaClient.stop().setResultCallback(new ResultCallback() {

                        @Override
                        public void onResult(@NonNull Result result) {
                            handleStopResult((RemoteMediaClient.MediaChannelResult) result);
                        }

                        public void handleStopResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                            Logger.debug("media-listener STOP done");
                            // position is the start offset passed to load, and autoPlay decides
                            // whether playback begins at once.
                            remoteMediaClient.load(mediaInfo, autoPlay, position);
                        }
                    });
                } catch (Throwable exc) {
                    Logger.errorWithMessage(exc, "Something went wrong with ExpandedControlsActivity load");
                }
            }
        });

    }

    /**
     * Same one-shot pattern as loadMedia, but with no preceding stop; the queue item is handed to
     * CastUtils.queueLoad.
     */
    public static void loadQueueItem(final Context context, final RemoteMediaClient remoteMediaClient, final MediaQueueItem mediaQueueItem) {
        new Handler(ChromecastApplication.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    remoteMediaClient.addListener(new MediaListener(false) {
                        @Override
                        public void onStatusUpdated() {
                            super.onStatusUpdated();
                            Intent intent = new Intent(context, ExpandedControlsActivity.class);
                            context.startActivity(intent);
                            remoteMediaClient.removeListener(this);
                        }
                    });

                    CastUtils.queueLoad(remoteMediaClient, mediaQueueItem);
                } catch (Throwable exc) {
                    Logger.errorWithMessage(exc, "Something went wrong with ExpandedControlsActivity load");
                }
            }
        });
    }


    /**
     * super.onCreate must run first, because the status text view, seek bar and button image views
     * read in the next three calls come from the parent's layout. castContext is needed later by
     * onResume, onPause and onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castContext = CastContext.getSharedInstance(this);

        loadStatusText();
        setupButtons();
        setupSubtitlesButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so transcoding events reach this
        // screen only while it is started; @Subscribe delivers them on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session listener is added here and removed in onPause, as is statusListener, which
        // is attached at once only if a connected session already exists.
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager != null){
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null && castSession.isConnected()) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) remoteMediaClient.addListener(statusListener);
            }
        }

        ChromecastApplication.getInstance().onActivityResumed();

    }

    @Override
    protected void onPause() {
        // Mirrors onResume, so no listener outlives the resumed state and none is added twice when
        // the screen resumes again.
        super.onPause();
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null && castSession.getRemoteMediaClient() != null) castSession.getRemoteMediaClient().removeListener(statusListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Calls CastUtils.cleanUp when there is no current session, or when the player state is
        // numerically below PLAYING (UNKNOWN or IDLE in the Cast numbering). PAUSED and BUFFERING
        // leave playback alone. If reading the client or its state throws, cleanUp is skipped.
        SessionManager sessionManager = castContext.getSessionManager();
        if (sessionManager != null) {
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession == null) {
                CastUtils.cleanUp();
            } else {
                try {
                    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                    if (remoteMediaClient.getPlayerState() < MediaStatus.PLAYER_STATE_PLAYING) CastUtils.cleanUp();
                } catch (Throwable exc) {
                    // ignored
                }
            }
        }

        // super.onDestroy comes last, so the session is queried while the activity is still
        // intact.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The playlist item opens the queue list and is enabled only when the queue holds more
        // than one item. A queue of one item, for example, leaves it disabled with its icon at
        // alpha 64 of 255.
        getMenuInflater().inflate(R.menu.expanded_controller, menu);

        // Enable media route button in action bar
        CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);

        // Setup Playlist button
        MenuItem playlistMenuItem = menu.findItem(R.id.playlist_button);
        playlistMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(ExpandedControlsActivity.this, QueueListViewActivity.class);
                startActivity(intent);
                return true;
            }
        });

        boolean buttonEnabled = (QueueDataProvider.getInstance().getQueueSize() > 1);
        playlistMenuItem.setEnabled(buttonEnabled);
        playlistMenuItem.getIcon().setAlpha(buttonEnabled ? 255 : 64);

        return true;
    }

    // Added for volume buttons mapping
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast context handles volume keys first; when it consumes the event, true is returned
        // and the default dispatch is skipped.
        return CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                || super.dispatchKeyEvent(event);
    }

    /**
     * The parent's status text, captured once in onCreate, so that updateStatusText can keep it
     * under the FPS and transcoded lines. It stays empty when the view is missing or blank.
     */
    String statusText = "";
    private void loadStatusText() {
        TextView statusTextView = getStatusTextView();
        if (statusTextView != null) {
            CharSequence text = statusTextView.getText();
            statusText = (Strings.isNullOrEmpty(text.toString()) == false) ? text.toString() : "";
        }
    }

    /**
     * Image views are taken by index from the parent's button row: 0 subtitles, 1 previous, 2
     * forward, 3 playlist. Previous and forward start disabled when either flag is set. The ±30 s
     * click handlers are attached only when rewinding is allowed. The seek bar gets seekListener
     * only while transcoding runs, and if rewinding is also disabled it is locked through
     * hookSeekBarUi.
     */
    private void setupButtons() {
        seekBar = getSeekBar();
        previousButton = getButtonImageViewAt(1);
        forwardButton = getButtonImageViewAt(2);

        if (TranscodingService.state == TranscodingService.State.Running || Settings.isDisableRewinding()) {
            if (previousButton != null) previousButton.setEnabled(false);
            if (forwardButton != null) forwardButton.setEnabled(false);
        }

        if (!Settings.isDisableRewinding()) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seekBy(30000);
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    seekBy(-30000);
                }
            });
        }

        // seekListener keeps a drag within the transcoded part; without transcoding the parent's
        // own seek handling stays in place.
        if (TranscodingService.state == TranscodingService.State.Running) {
            if (Settings.isDisableRewinding()) {
                seekBar.setEnabled(false);
                hookSeekBarUi();
            }
            seekBar.setOnSeekBarChangeListener(seekListener);
        }

        playlistButton = getButtonImageViewAt(3);
        if (playlistButton != null) {
            playlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CastUtils.onPlaylistButtonClicked();
                }
            });
        }
    }

    // Replaces the default seek bar controller with one that keeps the seek bar disabled
    private void hookSeekBarUi() {
        // Uses reflection to read UIMediaController's private viewControllers map, removes the
        // seek bar's entry so that the default controller no longer drives it, then calls the
        // private bindViewToUIController with a SeekBarProgressController that updates every 1000
        // ms. Any failure is only logged, and in that case the default binding is kept.
        try {
            Class<?> uiMediaController = Class.forName("com.google.android.gms.cast.framework.media.uicontroller.UIMediaController");
            Field viewControllersField = uiMediaController.getDeclaredField("viewControllers");
            viewControllersField.setAccessible(true);
            HashMap viewControllers = (HashMap) viewControllersField.get(getUIMediaController());
            viewControllers.remove(seekBar);

            Method bindMethod = uiMediaController.getDeclaredMethod("bindViewToUIController", View.class, UIController.class);
            bindMethod.setAccessible(true);
            bindMethod.invoke(getUIMediaController(), seekBar, new SeekBarProgressController(seekBar, 1000L));
        } catch (Throwable exc) {
            Logger.error(exc);
        }
    }

    private void setupSubtitlesButton() {
        // Binding to the UIMediaController gives the subtitles controller the same session and
        // status callbacks as the built-in controls.
        subtitlesButton = getButtonImageViewAt(0);
        SubtitlesButtonController subtitlesButtonCtrl = new SubtitlesButtonController(subtitlesButton, this);
        UIMediaController controller = getUIMediaController();
        controller.bindViewToUIController(subtitlesButton, subtitlesButtonCtrl);
    }

    /**
     * The target is the seek bar progress in milliseconds plus the offset, clamped to the range 0
     * to max. For example, progress 10000 with -30000 gives 0, and progress 100000 with +30000 on
     * a max of 110000 gives 110000. While a transcode runs, a target at or past transcodedMs shows
     * a toast instead of seeking. Since transcodedMs is -1 before the first time message, every
     * target is blocked until then.
     */
    private void seekBy(int millis) {
        RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(getApplicationContext());
        if (remoteMediaClient != null) {
            int newPosition = seekBar.getProgress() + millis;
            int max = seekBar.getMax();
            if (newPosition < 0) {
                newPosition = 0;
            }
            if (newPosition > max) {
                newPosition = max;
            }


            if (TranscodingService.state == TranscodingService.State.Running && newPosition >= transcodedMs) {
                Toast.makeText(this, "Can't seek to " + MediaUtils.formatDuration(newPosition), Toast.LENGTH_LONG).show();
            } else {
                remoteMediaClient.seek(newPosition);

                int progress = seekBar.getProgress();
                // The difference is negative whenever the clamped target moved in the requested
                // direction. Forward from 10000 to 40000 gives 10000 - 40000 = -30000, and
                // backward from 40000 to 10000 also gives -30000. It is zero only when clamping
                // leaves the position unchanged, so the bar and start text are updated at once
                // unless nothing moved.
                int difference = (millis > 0) ? (progress - newPosition) : (newPosition - progress);
                Logger.debug("Seek: difference is " + difference);

                if (difference < 0) {
                    seekBar.setProgress(newPosition);
                    TextView startTextView = (TextView) findViewById(R.id.start_text);
                    if (startTextView != null) startTextView.setText(MediaUtils.formatDuration(newPosition));
                    View toggle = findViewById(R.id.button_play_pause_toggle);
                    if (toggle != null) toggle.setEnabled(true);
                }
            }
        }
    }

    /**
     * These fields are filled from EventBus messages. transcodedMs stays at -1 until the first
     * time is parsed, and it is the limit for both seekBy and seekListener.
     */
    float fps = 0;
    String transcodedTime = "";
    int transcodedMs = -1;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMsg msg) {
        switch(msg.what) {
            // A new transcoded time refreshes both the status text and the seek bar. An fps update
            // is only stored and appears on the next time message.
            case UPDATE_TRANSCODING_TIME:
                parseTranscodingTime(msg);
                refreshTranscodingUi();
                break;
            case UPDATE_FPS:
                fps = msg.value;
                break;
            case RECEIVER_RANGE_NOT_SATISFIABLE:
                // The dialog shown here is closed by statusListener once the receiver reports
                // PLAYING, or by the user cancelling it.
                showLoadingDialog();
                break;
            case NEXT_SEGMENT_NOT_READY:
                Toast.makeText(this, getString(R.string.low_fps_string), Toast.LENGTH_LONG).show();
                break;
            case KILL_TRANSCODING_SERVICE:
                // The screen closes when the transcoding service is killed, and the loading
                // dialog with it.
                dismissLoadingDialog();
                finish();
                break;

        }
    }

    // Parses an "hh:mm:ss" prefix into milliseconds
    private void parseTranscodingTime(EventBusMsg msg) {
        try {
            transcodedTime = msg.text;
            // The fixed offsets expect two-digit fields at 0-2, 3-5 and 6-8. For example,
            // "01:02:03" gives 3600 + 120 + 3 = 3723 s, which is 3723000 ms. If the substring or
            // number parsing throws, transcodedTime already holds the new text while transcodedMs
            // keeps its previous value.
            String h = transcodedTime.substring(0, 2);
            String m = transcodedTime.substring(3, 5);
            String s = transcodedTime.substring(6, 8);

            Logger.debug("Time parse: h = %s m = %s s = %s", h, m, s);

            int hours = Integer.parseInt(h) * 60*60;
            int minutes = Integer.parseInt(m) * 60;
            int seconds = Integer.parseInt(s);
            transcodedMs = (hours + minutes + seconds) * 1000;
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Refreshes only while a transcode runs, so a late message after the service stops does not
     * change the screen.
     */
    private void refreshTranscodingUi() {
        if (TranscodingService.state == TranscodingService.State.Running) {
            updateStatusText();
            updateSeekBarState();
        }
    }

    /**
     * Builds "FPS: x" and "Transcoded: t" lines, followed by the original status text when there
     * was any. Single-line mode is turned off so the line breaks show, and elegant text height is
     * set on Lollipop and later.
     */
    private void updateStatusText() {
        TextView statusTextView = getStatusTextView();
        if (statusTextView != null) {
            StringBuilder builder = new StringBuilder();
            builder = builder
                    .append("FPS: ").append(fps).append("\n")
                    .append("Transcoded: ").append(transcodedTime);
            if (statusText.isEmpty() == false) {
                builder.append("\n").append(statusText);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                statusTextView.setElegantTextHeight(true);
            }

            statusTextView.setSingleLine(false);
            statusTextView.setText(builder.toString());
        }
    }

    /**
     * The secondary progress marks how far the transcode has reached. Forward is enabled only when
     * rewinding is allowed, the position is above 0 and more than 30 s are transcoded ahead, so a
     * +30 s jump stays inside the transcoded part. For example, position 60000 with 95000
     * transcoded leaves 35000 and enables it, while 85000 leaves 25000 and disables it.
     */
    private void updateSeekBarState() {
        Logger.debug("Time parse: transcoded = %s progress = %s", transcodedMs, -1);

        int seekBarPosition = -1;
        if (seekBar != null) {
            seekBarPosition = seekBar.getProgress();
            seekBar.setSecondaryProgress(transcodedMs);
        }

        boolean enableForwardAndSeek = true;
        if (Settings.isDisableRewinding()) enableForwardAndSeek = false;

        boolean enableForward = false;
        if (!Settings.isDisableRewinding() && seekBarPosition > 0 && (transcodedMs - seekBarPosition) > 30000) enableForward = true;

        if (previousButton != null) previousButton.setEnabled(enableForwardAndSeek);
        if (forwardButton != null) forwardButton.setEnabled(enableForward);
        if (seekBar != null) seekBar.setEnabled(enableForwardAndSeek);
    }


    /**
     * Shown at most once, and not while finishing. Orientation is locked so that a rotation does
     * not recreate the activity under the dialog; SCREEN_ORIENTATION_LOCKED exists only from API
     * 18, so older devices use NOSENSOR. The dialog can be cancelled with back but not by touching
     * outside it, and cancelling clears the field and unlocks orientation.
     */
    private void showLoadingDialog() {
        try {
            if (loadingDialog == null && !isFinishing()) {
                // Lock orientation while the dialog is shown
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

                // Show Loading Dialog
                loadingDialog = ProgressDialog.show(this, "", "This video can load a bit more than usual.\nPlease hold on a minute...", true, true);
                loadingDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loadingDialog = null;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                });
            }
        } catch (Exception exc) {
            Logger.error(exc);
        }
    }

    /**
     * Does nothing without a dialog or once finishing. The KILL_TRANSCODING_SERVICE case calls it
     * before finish() so that the dismiss still runs.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    // SeekBar listener
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // The progress when a drag starts, restored on release if the drop point is outside the
        // transcoded range.
        private int lastProgress = -1;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            lastProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(getApplicationContext());
            // Seeks only when a client exists and the drop is before transcodedMs. For example,
            // with 120000 transcoded, a drop at 150000 shows the toast and snaps back to
            // lastProgress if that is positive.
            if (remoteMediaClient != null && seekBar.getProgress() < transcodedMs) {
                remoteMediaClient.seek(seekBar.getProgress());
            } else {
                Toast.makeText(ExpandedControlsActivity.this, "Only already transcoded part seek is supported", Toast.LENGTH_LONG).show();
                if (lastProgress > 0) seekBar.setProgress(lastProgress);
            }
        }
    };

    /**
     * A UIController that copies the remote position and duration into the seek bar every
     * updateIntervalMs but sets it disabled in every callback, so the bar shows progress without
     * accepting drags. Long millisecond values are cast to int for the SeekBar API. Without a
     * media session, the bar is set to max 1 and progress 0.
     */
    private static class SeekBarProgressController extends UIController implements RemoteMediaClient.ProgressListener {
        private final long updateIntervalMs;
        private boolean active = true;
        private final SeekBar seekBar;

        public SeekBarProgressController(SeekBar seekBar, long updateIntervalMs) {
            this.seekBar = seekBar;
            this.updateIntervalMs = updateIntervalMs;
            this.seekBar.setEnabled(false);
        }

        /**
         * Registers for progress updates at the configured interval, then sets the bar from the
         * stream if a media session exists; otherwise it falls through to the placeholder values.
         */
        public final void onSessionConnected(CastSession castSession) {
            super.onSessionConnected(castSession);
            RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
            if(remoteMediaClient != null) {
                remoteMediaClient.addProgressListener(this, this.updateIntervalMs);
                if(remoteMediaClient.hasMediaSession()) {
                    this.seekBar.setMax((int)remoteMediaClient.getStreamDuration());
                    this.seekBar.setProgress((int)remoteMediaClient.getApproximateStreamPosition());
                    this.seekBar.setEnabled(false);
                    return;
                }
            }

            this.seekBar.setMax(1);
            this.seekBar.setProgress(0);
            this.seekBar.setEnabled(false);
        }

        /**
         * Unregisters the progress listener and resets the bar to the same placeholder values used
         * when no session is connected.
         */
        public final void onSessionEnded() {
            if(this.getRemoteMediaClient() != null) {
                this.getRemoteMediaClient().removeProgressListener(this);
            }

            this.seekBar.setMax(1);
            this.seekBar.setProgress(0);
            this.seekBar.setEnabled(false);
            super.onSessionEnded();
        }

        public final void onSendingRemoteMediaRequest() {
        }

        public final void onProgressUpdated(long progress, long duration) {
            if(this.active) {
                this.seekBar.setMax((int)duration);
                this.seekBar.setProgress((int)progress);
                this.seekBar.setEnabled(false);
            }
        }

    }

}
