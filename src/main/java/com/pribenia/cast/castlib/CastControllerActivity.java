/*
 * Shows the controls for media playing on a cast device and passes the user's taps, seeks and
 * volume keys to a CastPlayer. That CastPlayer is a VideoCastControllerFragment added without a
 * view under the tag "task". In return, the player drives the screen through the
 * CastControllerView methods this class implements: playback state, progress, poster, title and
 * stream type. Event-bus messages bring in the fps and transcoded-time values that updateProgress
 * shows when the current queue item is marked as transcoded. The activity listens to the event bus
 * from onStart to onStop, and its cast consumer is registered from onCreate to onDestroy.
 */
package com.pribenia.cast.castlib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;
import com.pribenia.cast.R;
import com.pribenia.cast.events.CastEvent;
import com.pribenia.cast.castlib.player.CastControllerView;
import com.pribenia.cast.castlib.player.CastPlayer;
import com.pribenia.cast.castlib.player.VideoCastControllerFragment;
import com.pribenia.cast.castlib.tracks.ui.TracksChooserDialog;
import com.pribenia.cast.time.TimeFormatter;
import com.pribenia.cast.queue.QueueDataProvider;
import com.pribenia.cast.utils.CastUtils;
import com.pribenia.cast.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Keeps no playback logic of its own; each control action goes to playerController, and the player
 * calls back into the view methods below.
 */
public class CastControllerActivity extends AppCompatActivity implements CastControllerView {

    private static final String logTag = CastControllerActivity.class.getSimpleName();
    /**
     * Set true in onStart and false in onStop. Being static, it is shared by every instance of
     * this activity, not kept per instance.
     */
    static boolean isActive = false;
    private String appKey = "YOUR_APP_KEY";
    private Toolbar toolbar;
    private CastPlayer playerController;
    private View posterView;
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private TextView liveText;
    private TextView startText;
    private TextView endText;
    private SeekBar seekBar;
    private TextView primaryText, secondaryText;
    private ProgressBar progressBar;
    private View controlsView;
    private View playbackControls;
    private Drawable pauseDrawable;
    private Drawable playDrawable;
    private Drawable stopDrawable;
    private ImageButton captionsButton;
    private boolean liveStream;
    private VideoCastConsumerImpl castConsumer;
    /**
     * Given by the player through setStreamType; the value 2 turns on live mode in
     * setControlsVisible and the stop icon in the playing state.
     */
    private int streamType;
    /**
     * Read once in onCreate and passed with every key event to dispatchVolumeKeyEvent.
     */
    private double volumeStep;
    /**
     * Both values are filled from CastEvent messages and shown only by the transcoded branch of
     * updateProgress; until the first event arrives they keep these initial values.
     */
    private float fps = 0;
    private String transcodedTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cast_activity);

        // Must follow setContentView, because every view is looked up in that layout; it must also
        // come before setupToolbar and the player setup, which rely on the views existing.
        setupViews();

        liveStream = CastLibManager.getInstance().getConfiguration().isLiveStream();

        volumeStep = CastLibManager.getInstance().getVolumeStep();
        // Keeps the screen on while this window is shown, so the controls stay visible during
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupToolbar();
        setupCastConsumer();

        FragmentManager fm = getSupportFragmentManager();

        // When the activity is recreated, for example on rotation, the fragment manager restores
        // its fragments, so an existing player is reused instead of a second one being added.
        VideoCastControllerFragment castControllerFragment = (VideoCastControllerFragment) fm.findFragmentByTag("task");

        if (castControllerFragment == null) {
            castControllerFragment = VideoCastControllerFragment.newInstance(getIntent().getExtras());
            // commit() is asynchronous, so the new instance is passed to setPlayer directly
            // instead of being looked up again by tag.
            fm.beginTransaction().add(castControllerFragment, "task").commit();
            setPlayer(castControllerFragment);
        }
        else {
            setPlayer(castControllerFragment);
            // Only an existing player is told about the change, so it can push its current state
            // to the newly created views.
            playerController.onConfigurationChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances addVideoCastConsumer in setupCastConsumer, so the cast manager does not keep
        // calling into a destroyed activity.
        CastLibManager.getInstance().removeVideoCastConsumer(castConsumer);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_player_menu, menu);

        // Attaches the cast route picker to the media_route_menu_item entry of the inflated menu.
        CastLibManager.getInstance().addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up/home button is acted on, but the method returns true for every item, so no
        // item falls through to default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Volume keys go to the cast manager first, with volumeStep as the step. The normal key
        // handling runs only if the cast manager does not consume the event.
        return CastLibManager.getInstance().dispatchVolumeKeyEvent(event, volumeStep) || super.dispatchKeyEvent(event);
    }

    private void setupViews() {
        pauseDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_80dp);
        playDrawable = getResources().getDrawable(R.drawable.ic_play_circle_80dp);
        stopDrawable = getResources().getDrawable(R.drawable.stop_96);

        posterView = findViewById(R.id.poster_view);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_toggle);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        liveText = (TextView) findViewById(R.id.live_text);
        startText = (TextView) findViewById(R.id.start_text);
        endText = (TextView) findViewById(R.id.end_text);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        primaryText = (TextView) findViewById(R.id.textview1);
        secondaryText = (TextView) findViewById(R.id.textview2);
        progressBar = (ProgressBar) findViewById(R.id.progressbar1);
        controlsView = findViewById(R.id.controllers);
        captionsButton = (ImageButton) findViewById(R.id.cc);
        playbackControls = findViewById(R.id.playback_controls);

        // State 1 leaves the captions button enabled. This runs before the null check on
        // captionsButton further down, so the layout must contain R.id.cc.
        updateCaptionsState(1);

        if (null != playPauseButton) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // playerController is set in onCreate after setupViews, but a click can
                        // only come after that. Each failure type is logged and shows its own
                        // toast; nothing here closes the screen.
                        playerController.onPlayPauseClicked(v);
                    }
                    catch (TransientNetworkDisconnectionException e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to temporary network issue");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_no_connection_trans);
                    }
                    catch (NoConnectionException e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to network issues");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_no_connection);
                    }
                    catch (Exception e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to other issues");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_perform_action);
                    }
                }
            });
        }

        if (null != stopButton) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Runs before the player's stop and whether or not that stop then fails.
                    CastUtils.handleStopClick();
                    try {
                        playerController.onStopClicked(v);
                    }
                    catch (TransientNetworkDisconnectionException e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to temporary network issue");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_no_connection_trans);
                    }
                    catch (NoConnectionException e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to network issues");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_no_connection);
                    }
                    catch (Exception e) {
                        Logger.error(logTag, e, "Failed to toggle playback due to other issues");
                        Utils.showToast(CastControllerActivity.this, R.string.ccl_failed_perform_action);
                    }
                }
            });
        }

        if (null != seekBar) {
            // Starts with no buffered or transcoded range; updateProgress sets it later.
            seekBar.setSecondaryProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                    try {
                        if (null != playerController) {
                            playerController.onStopTrackingTouch(seekBar);
                        }
                    }
                    catch (Exception e) {
                        Logger.error(logTag, e, "Failed to complete seek");
                        // A failed seek closes the activity; a failure in onProgressChanged below
                        // is only logged.
                        finish();
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                    try {
                        if (null != playerController) {
                            playerController.onStartTrackingTouch(seekBar);
                        }
                    }
                    catch (Exception e) {
                        Logger.error(logTag, e, "Failed to start seek");
                        finish();
                    }
                }

                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Updates the elapsed label on every change, including those made by
                    // updateProgress and not by the user, before the player is told.
                    startText.setText(Utils.formatMillis(progress));
                    try {
                        if (null != playerController) {
                            playerController.onProgressChanged(seekBar, progress, fromUser);
                        }
                    }
                    catch (Exception e) {
                        Logger.error(logTag, e, "Failed to set the progress result");
                    }
                }
            });
        }

        if (null != captionsButton) {
            captionsButton.setVisibility(View.VISIBLE);
            captionsButton.setEnabled(true);
            captionsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    try {
                        // Failures while reading the remote media information are only logged
                        // here; the user sees no toast.
                        showTracksDialog();
                    }
                    catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                        Logger.error(logTag, e, "Failed to get the media");
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events are delivered to this activity only while it is started; anything posted after
        // onStop is not received here.
        EventBus.getDefault().register(this);
        isActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
        isActive = false;
    }

    @Override
    public void showLoading(boolean show) {
        Logger.debug("showLoading " + show);
        // INVISIBLE keeps the bar's layout space, so the surrounding views do not shift when it
        // toggles.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setLiveMode(boolean isLive) {
        // Live mode shows only the live label and hides the elapsed and total times and the seek
        // bar, so there is no position to seek in.
        liveText.setVisibility(isLive ? View.VISIBLE : View.INVISIBLE); //Show live
        startText.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE); //Show start time
        endText.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE); //Show end time
        seekBar.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE); //Show startTime progress
    }

    @Override
    public void updateCaptionsState(int state) {
        captionsButton.setVisibility(View.VISIBLE);
        // Only state 4 disables the button; the button stays visible for every state.
        captionsButton.setEnabled(state != 4);
    }

    @Override
    public void onBufferProgress(int progress, int totalDuration) {

    }

    @Override
    public void setPlaybackStatus(int state) {
        Logger.debug("setPlaybackStatus(): state = " + state);
        switch (state) {
            // Both playing and paused show the controls and hide the spinner, and the subtitle
            // names the connected device; they differ only in the button icon.
            case MediaStatus.PLAYER_STATE_PLAYING:
                controlsView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE); //Hide loading pic
                playbackControls.setVisibility(View.VISIBLE); //Show controller buttons
                // streamType 2 shows the stop drawable here. The same value makes
                // setControlsVisible switch to live mode.
                playPauseButton.setImageDrawable(streamType == 2 ? stopDrawable : pauseDrawable); //Show stop or pause button
                primaryText.setText(""); //Blank name of Media
                secondaryText.setText(getString(R.string.ccl_casting_to_device, CastLibManager.getInstance().getDeviceName()));
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
                controlsView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE); //Hide loading pic
                playbackControls.setVisibility(View.VISIBLE); //Show controller buttons

                playPauseButton.setImageDrawable(playDrawable); //Show play button

                primaryText.setText(""); //Blank name of Media
                secondaryText.setText(getString(R.string.ccl_casting_to_device, CastLibManager.getInstance().getDeviceName()));
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
            // Unlike playing and paused, this branch leaves controlsView visibility as it was; it
            // shows the spinner and a loading subtitle.
            case MediaStatus.PLAYER_STATE_BUFFERING: //Same Behavior for both cases
                progressBar.setVisibility(View.VISIBLE); //Show loading gif
                playbackControls.setVisibility(View.VISIBLE); //Show controller buttons
                playPauseButton.setImageDrawable(pauseDrawable); //Show pause button
                primaryText.setText(""); //Blank name of Media
                secondaryText.setText(getString(R.string.ccl_loading)); //Show loading
                break;
            // Unknown and unlisted states leave every view unchanged.
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                break;
            default:
                break;
        }
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the handler can touch views and show
     * toasts directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CastEvent e) {
        switch (e.type) {
            case UPDATE_FPS:
                fps = e.floatValue;
                break;
            case UPDATE_TRANSCODING_TIME:
                transcodedTime = e.stringValue;
                // The fragment's own copy is updated too; if no fragment is found under "task",
                // only the activity's value changes.
                VideoCastControllerFragment videoCastControllerFragment = (VideoCastControllerFragment) getSupportFragmentManager().findFragmentByTag("task");
                if (null != videoCastControllerFragment) videoCastControllerFragment.transcodedTime = e.stringValue;
                break;
            case NEXT_SEGMENT_NOT_READY:
                Toast.makeText(CastControllerActivity.this, getString(R.string.low_fps_string), Toast.LENGTH_LONG).show();
                break;
            // Both the service-kill event and an explicit stop close this screen.
            case KILL_TRANSCODING_SERVICE:
                finish();
                break;
            case STOP_EXPLICIT_CLICK:
                Logger.debug("Event: RECEIVE STOP_EXPLICIT_CLICK");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateProgress(int progressMillis, int durationMillis) {
        // The maximum is set before the progress because SeekBar clamps progress to the current
        // max; with an old max of 1000, a progress of 5000 set first would become 1000.
        seekBar.setMax(durationMillis);
        seekBar.setProgress(progressMillis);
        startText.setText(Utils.formatMillis(progressMillis));
        endText.setText(Utils.formatMillis(durationMillis));

        // For transcoded media, the secondary bar marks the transcoded time, and both text lines
        // are replaced with fps and transcoded time on every update. Otherwise the whole duration
        // is marked as available.
        if (isTranscoded()) {
            seekBar.setSecondaryProgress((int) TimeFormatter.parseMillis(transcodedTime));
            primaryText.setText(getResources().getString(R.string.fps_cast) + fps);
            secondaryText.setText(getResources().getString(R.string.transcoded_time_cast) + transcodedTime);
        }
        else {
            seekBar.setSecondaryProgress(durationMillis);
        }
    }

    /**
     * Returns false when there is no current queue item or no custom data. It also returns false
     * when reading is_transcoded throws a JSONException, for example because the key is missing.
     */
    private boolean isTranscoded() {
        boolean is = false;
        MediaQueueItem currentQueueItem = QueueDataProvider.getInstance().getCurrentItem();
        if (null != currentQueueItem) {

            MediaInfo currentMediaInfo = currentQueueItem.getMedia();

            try {
                if (null != currentMediaInfo.getCustomData()) {
                    Logger.debug("currentMediaInfo isTranscoded : " + currentMediaInfo.getCustomData().getBoolean("is_transcoded"));
                    is = currentMediaInfo.getCustomData().getBoolean("is_transcoded");
                }
            }
            catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return is;
    }

    @Override
    public void setPoster(Bitmap bitmap) {
        // A null bitmap is ignored, so the previous poster stays.
        if (null != bitmap) {
            // The poster may be an ImageView or any other view; for other views the bitmap is set
            // as the background.
            if (posterView instanceof ImageView) {
                ((ImageView) posterView).setImageBitmap(bitmap);
            }
            else {
                posterView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setSubtitle(String subtitle) {
        secondaryText.setText(subtitle);
    }

    public void setPlayer(CastPlayer controller) {
        // Null is ignored, so an existing player is never cleared by this call.
        if (null != controller) {
            playerController = controller;
        }
    }

    @Override
    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    public void setControlsVisible(final boolean isVisible) {
        controlsView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        // Live mode is applied again only when the controls become visible; hiding them leaves the
        // live and time views as they were.
        if (isVisible) setLiveMode(streamType == 2);
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void onConnectionState(int state) {

    }

    private void showTracksDialog() throws TransientNetworkDisconnectionException, NoConnectionException {
        // The earlier "dialog" fragment is removed in the same transaction, so at most one tracks
        // dialog shows. addToBackStack lets Back pop it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");

        if (null != prev) ft.remove(prev);
        ft.addToBackStack(null);

        // Create and show the dialog.
        TracksChooserDialog newFragment = TracksChooserDialog.newInstance(CastLibManager.getInstance().getRemoteMediaInformation());
        newFragment.setArguments(new Bundle());
        newFragment.show(ft, "dialog");
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (null != getSupportActionBar()) {
            // Shows the up arrow, which onOptionsItemSelected handles by finishing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupCastConsumer() {
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onRemoteMediaPlayerStatusUpdated() {

                // This consumer only logs the status and idle reason. Screen updates come through
                // the CastControllerView methods the player calls.
                int mediaStatus = CastLibManager.getInstance().getPlaybackStatus();

                Logger.debug("onRemoteMediaPlayerStatusUpdated , idleReason = " + CastLibManager.getInstance().getIdleReason() + ", mediaStatus = " + mediaStatus);


            }
        };

        CastLibManager.getInstance().addVideoCastConsumer(castConsumer);
    }
}
