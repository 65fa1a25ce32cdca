/*
 * Keeps the controller screen in step with the device's player. While the fragment is resumed, it
 * registers a consumer with CastLibManager and runs a main-thread loop that pushes the position
 * once a second. Status updates refresh the title, captions state, playback state and progress,
 * and a disconnect closes the screen. The screen is the host context, taken on attach and dropped
 * on detach, so every update first checks that it is still there. Dragging the seek bar sets a
 * flag that holds back progress pushes until the drag ends and the seek is checked against the
 * transcoded time.
 */
package com.pribenia.cast.castlib.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.pribenia.cast.castlib.CastLibManager;
import com.pribenia.cast.events.CastEvent;
import com.pribenia.cast.time.TimeFormatter;
import com.pribenia.cast.utils.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * The player behind CastControllerActivity, a fragment without a view: it shows the media the
 * device has (title, state, progress every second) and sends the screen's commands to it through
 * CastLibManager. A seek past the transcoded time is refused.
 */
public class VideoCastControllerFragment extends Fragment implements CastPlayer {

    /** "HH:MM:SS" the transcoding has reached; empty while the media is not being transcoded. */
    public String transcodedTime = "";

    /**
     * The host activity, cast on attach; null before attach and after detach, so each update
     * returns early then.
     */
    private CastControllerView view;
    /**
     * True while the user drags the seek bar; updateProgress skips while it is set so the polled
     * position does not pull the thumb from under the finger.
     */
    private boolean tracking;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself, so the loop runs until onPause removes the callback.
            handler.postDelayed(this, 1000);
        }
    };
    private final VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updateView();
        }

        @Override
        public void onDisconnected() {
            if (view != null) view.closeActivity();
        }
    };

    public static VideoCastControllerFragment newInstance(Bundle extras) {
        VideoCastControllerFragment fragment = new VideoCastControllerFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement CastControllerView.
        view = (CastControllerView) context;
    }

    @Override
    public void onDetach() {
        view = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        CastLibManager.getInstance().addVideoCastConsumer(castConsumer);
        updateView();
        // One post per resume starts the loop; onPause removes it, so a pause and resume never
        // leave two loops running.
        handler.post(progressUpdater);
    }

    @Override
    public void onPause() {
        // Polling and status callbacks are both stopped before pausing, so neither reaches the
        // screen while it is not showing.
        handler.removeCallbacks(progressUpdater);
        CastLibManager.getInstance().removeVideoCastConsumer(castConsumer);
        super.onPause();
    }

    /**
     * Null when there is no connection; callers treat that as nothing to show.
     */
    private MediaInfo media() {
        try {
            return CastLibManager.getInstance().getRemoteMediaInformation();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            return null;
        }
    }

    private void updateView() {
        MediaInfo info = media();
        if (view == null || info == null) return;
        MediaMetadata metadata = info.getMetadata();
        view.setTitle(metadata != null && metadata.getString(MediaMetadata.KEY_TITLE) != null ? metadata.getString(MediaMetadata.KEY_TITLE) : "");
        // No tracks, or none at all, gives 4, which disables the captions button; any track gives
        // 1.
        view.updateCaptionsState(info.getMediaTracks() == null || info.getMediaTracks().isEmpty() ? 4 : 1);
        view.setPlaybackStatus(CastLibManager.getInstance().getPlaybackStatus());
        updateProgress();
    }

    private void updateProgress() {
        MediaInfo info = media();
        if (view == null || info == null || tracking) return;
        try {
            // Both position and duration are long milliseconds narrowed to int for the view.
            view.updateProgress((int) CastLibManager.getInstance().getCurrentMediaPosition(), (int) info.getStreamDuration());
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Logger.debug(e);
        }
    }

    @Override
    public void onPlayPauseClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        CastLibManager manager = CastLibManager.getInstance();
        // Chooses by the device's state at click time, not by the state the button shows.
        if (manager.isRemoteMediaPlaying()) manager.pause();
        else manager.play();
    }

    /** Stops the device's playback; the screen closes on the STOP_EXPLICIT_CLICK event. */
    @Override
    public void onStopClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        CastLibManager.getInstance().stop();
        // Posted only after stop returns; if stop throws, no event is sent and the screen stays
        // open.
        EventBus.getDefault().post(new CastEvent(CastEvent.Type.STOP_EXPLICIT_CLICK));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) throws TransientNetworkDisconnectionException, NoConnectionException {
        tracking = false;
        // A null or empty transcodedTime puts no limit on the seek; otherwise a target beyond the
        // parsed transcoded time is refused.
        if (transcodedTime != null && !transcodedTime.isEmpty() && seekBar.getProgress() > TimeFormatter.parseMillis(transcodedTime)) {
            Toast.makeText(seekBar.getContext(), "Only already transcoded part seek is supported", Toast.LENGTH_LONG).show();
            // tracking is already false, so this runs and moves the bar back to the device's
            // position, undoing the drag.
            updateProgress();
            return;
        }
        CastLibManager.getInstance().seek(seekBar.getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onConfigurationChanged() {
        // Gives the remade views the current title, captions, state and progress.
        updateView();
    }
}
