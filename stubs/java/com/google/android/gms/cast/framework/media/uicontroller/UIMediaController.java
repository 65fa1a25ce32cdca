/* Stand-in for Google Play services' Cast framework (media.uicontroller.UIMediaController): binds views to UIControllers and feeds them session and status events. */
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UIMediaController implements SessionManagerListener<CastSession>, RemoteMediaClient.Listener {
    /** The controller bound to each view (ExpandedControlsActivity swaps the seek bar's through reflection). */
    private final HashMap<View, UIController> viewControllers = new HashMap<>();
    private final SessionManager sessionManager;
    private CastSession session;

    public UIMediaController(Activity activity) {
        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
        sessionManager.addSessionManagerListener(this, CastSession.class);
        CastSession current = sessionManager.getCurrentCastSession();
        if (current != null && current.isConnected()) attach(current);
    }

    public void bindViewToUIController(View view, UIController controller) {
        viewControllers.put(view, controller);
        if (session != null) controller.onSessionConnected(session);
    }

    public void bindTextViewToMetadataOfCurrentItem(final TextView view, final String key) {
        bindViewToUIController(view, new UIController() {
            @Override
            public void onMediaStatusUpdated() {
                RemoteMediaClient c = getRemoteMediaClient();
                MediaMetadata m = c != null && c.getMediaInfo() != null ? c.getMediaInfo().getMetadata() : null;
                view.setText(m != null && m.getString(key) != null ? m.getString(key) : "");
            }
        });
    }

    /** Play/pause on click; the view is "selected" while playing. */
    public void bindViewToPlayPauseToggle(final View view) {
        // Unlike the library's play/pause binding, which takes its drawables from the caller, this
        // uses only the platform's ic_media_play and ic_media_pause, and only when the view is an
        // ImageView.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteMediaClient c = session != null ? session.getRemoteMediaClient() : null;
                if (c == null) return;
                if (c.isPlaying()) c.pause();
                else c.play();
            }
        });
        bindViewToUIController(view, new UIController() {
            @Override
            public void onMediaStatusUpdated() {
                RemoteMediaClient c = getRemoteMediaClient();
                boolean playing = c != null && c.isPlaying();
                view.setSelected(playing);
                if (view instanceof ImageView) ((ImageView) view).setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                view.setEnabled(c != null && c.hasMediaSession());
            }
        });
    }

    /** Progress of the current item; a seek is sent when the user lets go of the bar. */
    public void bindSeekBar(final SeekBar seekBar, final TextView startText, final TextView endText) {
        // This binding also sets the two time labels, as mm:ss or h:mm:ss, which the library binds
        // through separate calls, and it fixes the update period at 1000 ms instead of taking it
        // as an argument.
        final ProgressController controller = new ProgressController(seekBar, startText, endText);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {
                RemoteMediaClient c = controller.client();
                if (c != null && viewControllers.get(seekBar) == controller) c.seek(s.getProgress());
            }
        });
        bindViewToUIController(seekBar, controller);
    }

    public void dispose() {
        sessionManager.removeSessionManagerListener(this, CastSession.class);
        detach();
        viewControllers.clear();
    }

    private void attach(CastSession s) {
        session = s;
        RemoteMediaClient c = s.getRemoteMediaClient();
        if (c != null) c.addListener(this);
        for (UIController controller : new ArrayList<>(viewControllers.values())) controller.onSessionConnected(s);
    }

    private void detach() {
        if (session == null) return;
        RemoteMediaClient c = session.getRemoteMediaClient();
        if (c != null) c.removeListener(this);
        session = null;
        for (UIController controller : new ArrayList<>(viewControllers.values())) controller.onSessionEnded();
    }

    @Override public void onStatusUpdated() { for (UIController c : new ArrayList<>(viewControllers.values())) c.onMediaStatusUpdated(); }
    @Override public void onMetadataUpdated() { onStatusUpdated(); }
    @Override public void onQueueStatusUpdated() { onStatusUpdated(); }
    @Override public void onPreloadStatusUpdated() {}
    @Override public void onSessionStarting(CastSession s) {}
    @Override public void onSessionStarted(CastSession s, String sessionId) { attach(s); }
    @Override public void onSessionStartFailed(CastSession s, int error) {}
    @Override public void onSessionEnding(CastSession s) { detach(); }
    @Override public void onSessionEnded(CastSession s, int error) { detach(); }
    @Override public void onSessionResuming(CastSession s, String sessionId) {}
    @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { attach(s); }
    @Override public void onSessionResumeFailed(CastSession s, int error) {}

    private static final class ProgressController extends UIController implements RemoteMediaClient.ProgressListener {
        private final SeekBar seekBar;
        private final TextView startText;
        private final TextView endText;

        ProgressController(SeekBar seekBar, TextView startText, TextView endText) {
            this.seekBar = seekBar;
            this.startText = startText;
            this.endText = endText;
        }

        RemoteMediaClient client() {
            return getRemoteMediaClient();
        }

        @Override
        public void onSessionConnected(CastSession castSession) {
            super.onSessionConnected(castSession);
            if (getRemoteMediaClient() != null) getRemoteMediaClient().addProgressListener(this, 1000);
        }

        @Override
        public void onSessionEnded() {
            if (getRemoteMediaClient() != null) getRemoteMediaClient().removeProgressListener(this);
            super.onSessionEnded();
            onProgressUpdated(0, 0);
        }

        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            seekBar.setMax((int) Math.max(durationMs, 1));
            seekBar.setProgress((int) progressMs);
            if (startText != null) startText.setText(format(progressMs));
            if (endText != null) endText.setText(format(durationMs));
        }

        private static String format(long ms) {
            long s = Math.max(ms, 0) / 1000;
            return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                    : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
        }
    }
}
