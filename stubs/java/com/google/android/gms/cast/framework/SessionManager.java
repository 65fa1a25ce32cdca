/* Stand-in for Google Play services' Cast framework (SessionManager): starts a CastSession when the Cast route is selected and ends it when it is left. */
package com.google.android.gms.cast.framework;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final MediaRouter router;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessions;

    SessionManager(MediaRouter router) {
        this.router = router;
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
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
        if (current != null) router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
    }

    void onRouteSelected(MediaRouter.RouteInfo route) {
        if (current != null) onRouteUnselected();
        CastSession session = new CastSession("session-" + (++sessions), new CastDevice(route.getId(), route.getName()));
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionStarting(session);
        session.connected = true;
        current = session;
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionStarted(session, session.getSessionId());
    }

    void onRouteUnselected() {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionEnding(session);
        current = null;
        session.end();
        for (SessionManagerListener<CastSession> l : snapshot()) l.onSessionEnded(session, 0);
    }

    private List<SessionManagerListener<CastSession>> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
