/*
 * This fragment extends the cast framework's mini controller with a custom controller on its third
 * button and a queue position counter. onResume registers a session listener and, when a session
 * is already connected, attaches the media status listener to its remote client. The session
 * listener attaches the media listener again on session start or resume and removes it when a
 * session ends; onPause removes both. Each status update recomputes the counter from the queue,
 * creating the text view the first time and finding it by id afterward.
 */
package com.pribenia.cast.chromecast;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;
import com.pribenia.cast.R;
import com.pribenia.cast.chromecast.listeners.MediaListener;
import com.pribenia.cast.chromecast.listeners.SessionListener;
import com.pribenia.cast.utils.CastUtils;

import java.util.List;

/**
 * Mini Controller fragment.
 */
public class CastMiniControllerFragment extends MiniControllerFragment {

    /**
     * Bound in onCreateView to the image view of the third button slot.
     */
    private ButtonImageController buttonController;
    /**
     * The view returned by the framework in onCreateView; the status listener looks up the
     * container and the counter inside it.
     */
    private View rootView;

    /**
     * Keeps a "current / total" counter view in the container while the queue holds at least two
     * items and the current item is one of them, and removes it otherwise.
     */
    private final RemoteMediaClient.Listener mediaStatusListener = new MediaListener(false) {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            // This lookup and the three checks after it can each come up empty, and the update
            // then does nothing.
            RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.container_current);
            if (container == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            RemoteMediaClient remoteMediaClient = CastUtils.getRemoteMediaClient(activity);
            if (remoteMediaClient == null) {
                return;
            }
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus == null) {
                return;
            }

            TextView queueCounterText = (TextView) rootView.findViewById(R.id.queue_counter);
            List<MediaQueueItem> queueItems = mediaStatus.getQueueItems();
            // getIndexById gives null when the current item id isn't in the queue, and the counter
            // is removed in that case too.
            Integer index = mediaStatus.getIndexById(mediaStatus.getCurrentItemId());
            if (queueItems == null || queueItems.size() < 2 || index == null) {
                if (queueCounterText != null) {
                    container.removeView(queueCounterText);
                }
                return;
            }

            // The counter is found by the id set when it is created, so repeated updates reuse one
            // view instead of adding another each time.
            boolean newCounterText = queueCounterText == null;
            if (newCounterText) {
                queueCounterText = new TextView(activity);
                queueCounterText.setId(R.id.queue_counter);
            }
            int count = queueItems.size();
            // The index is zero based, so the third of five items reads 3 / 5.
            String text = (index.intValue() + 1) + " / " + count;
            queueCounterText.setText(text);
            queueCounterText.setTextColor(activity.getResources().getColor(R.color.accent));
            // Size shrinks as the text grows: 3 / 9 has 5 characters and gets 30, 3 / 12 has 6 and
            // gets 25, and 12 / 15 has 7 and gets 20.
            queueCounterText.setTextSize((text.length() < 6) ? 30.0f : ((text.length() < 7) ? 25.0f : 20.0f));
            queueCounterText.setGravity(Gravity.CENTER);

            if (newCounterText) {
                // Layout params are set only when the view is added, pinning it to the container's
                // left edge at full height.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                container.addView(queueCounterText, layoutParams);
            }
        }
    };

    private SessionManagerListener<CastSession> sessionListener = new SessionListener(false) {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            super.onSessionStarted(session, sessionId);
            attachMediaListener();
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            super.onSessionEnded(session, error);
            detachMediaListener();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            super.onSessionResumed(session, wasSuspended);
            attachMediaListener();
        }

        // Any throw while looking up the client is treated as no client, so nothing is attached.
        private void attachMediaListener() {
            RemoteMediaClient client = null;
            try {
                client = CastUtils.getRemoteMediaClient(getActivity());
            } catch (Throwable ignored) {
            }

            if (client != null) {
                client.addListener(mediaStatusListener);
            }
        }

        // Removes the same listener instance that onResume or attachMediaListener added.
        private void detachMediaListener() {
            RemoteMediaClient client = null;
            try {
                client = CastUtils.getRemoteMediaClient(getActivity());
            } catch (Throwable ignored) {
            }

            if (client != null) {
                client.removeListener(mediaStatusListener);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Index 2 is the third button; its image view is driven by ButtonImageController through
        // the framework's UI media controller.
        ImageView buttonNext = getButtonImageViewAt(2);
        buttonController = new ButtonImageController(buttonNext);
        getUIMediaController().bindViewToUIController(buttonNext, buttonController);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The session listener is added first so that later session starts and resumes attach the
        // media listener; a session that is already connected gets it attached directly here.
        SessionManager sessionManager = sessionManager();
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            CastSession castSession = sessionManager.getCurrentCastSession();
            if (castSession != null && castSession.isConnected()) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.addListener(mediaStatusListener);
                }
            }
        }
    }

    /**
     * Takes back what onResume added, so a paused or closed fragment is neither held nor called.
     */
    @Override
    public void onPause() {
        super.onPause();

        SessionManager sessionManager = sessionManager();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
            CastSession castSession = sessionManager.getCurrentCastSession();
            // The media listener is removed from the current client whether or not the session is
            // connected.
            if (castSession != null && castSession.getRemoteMediaClient() != null) {
                castSession.getRemoteMediaClient().removeListener(mediaStatusListener);
            }
        }
    }

    /** The cast framework's session manager, or null when the framework can't be had. */
    private SessionManager sessionManager() {
        try {
            return CastContext.getSharedInstance(getActivity()).getSessionManager();
        } catch (Throwable ignored) {
            return null;
        }
    }

}
