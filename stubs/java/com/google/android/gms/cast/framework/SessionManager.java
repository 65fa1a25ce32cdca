/*
 * Stand-in for Google Play services' Cast framework (SessionManager): starts a CastSession when the Cast route is
 * selected and ends it when it is left. Like the framework, it publishes a media session on the media router whose
 * playback state follows the session's player.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this manager fires only the starting, started, ending and ended events,
 * never a failed or resume event, and onSessionEnded always reports error 0.
 */
public class SessionManager {
    private final Context context;
    private final MediaRouter router;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;
    private MediaSessionCompat mediaSession;
    private RemoteMediaClient.Listener mediaSessionUpdater;

    SessionManager(Context context, MediaRouter router) {
        this.context = context;
        this.router = router;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // sessionClass is ignored and every listener is stored as a CastSession listener, whereas
        // the library calls a listener only for sessions of the class it was registered with.
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Leaves the Cast route, which ends the session. */
    public void endCurrentSession(boolean stopCasting) {
        // stopCasting is ignored, so the session ends by unselecting the route either way, whereas
        // the library stops the receiver application only when it is true.
        if (current != null) router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    void onRouteSelected(MediaRouter.RouteInfo route) {
        if (current != null) onRouteUnselected();
        CastSession session = new CastSession("session-" + (++sessions), new CastDevice(route.getId(), route.getName()));
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionStarting(session);
        session.connected = true;
        current = session;
        publishMediaSession(session.getRemoteMediaClient());
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionStarted(session, session.getSessionId());
    }

    void onRouteUnselected() {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionEnding(session);
        current = null;
        session.getRemoteMediaClient().removeListener(mediaSessionUpdater);
        router.setMediaSessionCompat(null);
        mediaSession.release();
        session.end();
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionEnded(session, 0);
    }

    private void publishMediaSession(final RemoteMediaClient client) {
        mediaSession = new MediaSessionCompat(context, "CastSession");
        mediaSession.setActive(true);
        final MediaSessionCompat target = mediaSession;
        mediaSessionUpdater = new RemoteMediaClient.Listener() {
            @Override public void onStatusUpdated() {
                int state;
                switch (client.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING: state = PlaybackStateCompat.STATE_PLAYING; break;
                    case MediaStatus.PLAYER_STATE_BUFFERING: state = PlaybackStateCompat.STATE_BUFFERING; break;
                    case MediaStatus.PLAYER_STATE_PAUSED: state = PlaybackStateCompat.STATE_PAUSED; break;
                    default: state = PlaybackStateCompat.STATE_NONE;
                }
                target.setPlaybackState(new PlaybackStateCompat.Builder()
                        .setState(state, client.getApproximateStreamPosition(), 1f).build());
            }
            @Override public void onMetadataUpdated() {}
            @Override public void onQueueStatusUpdated() {}
            @Override public void onPreloadStatusUpdated() {}
        };
        mediaSessionUpdater.onStatusUpdated();
        client.addListener(mediaSessionUpdater);
        router.setMediaSessionCompat(mediaSession);
    }

    private List<SessionManagerListener<CastSession>> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
