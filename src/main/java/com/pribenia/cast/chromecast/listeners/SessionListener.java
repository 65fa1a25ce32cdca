/*
 * Turns the framework's raw Session callbacks into layers of CastSession methods, where each
 * default only forwards to the next layer or logs. Overriding a method without calling super cuts
 * off every layer after it. Only started, resumed and ended reach onCastSessionX. Ending is logged
 * at the first CastSession layer, and starting, start failed, resuming and resume failed are
 * logged at handleSessionX.
 */
package com.pribenia.cast.chromecast.listeners;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.pribenia.cast.utils.Logger;

/**
 * Cast session events for listeners registered for CastSession.class. Each event arrives as
 * onSessionX(Session), is handed on to onSessionX(CastSession), then to handleSessionX and, for
 * started, resumed and ended, to onCastSessionX; a subclass overrides whichever form it uses.
 */
@SuppressWarnings("rawtypes")
public class SessionListener implements SessionManagerListener {
    /**
     * When false, every default method ends silently.
     */
    private final boolean log;

    public SessionListener() {
        this(true);
    }

    /** @param log whether each event is logged */
    public SessionListener(boolean log) {
        this.log = log;
    }

    private void log(String event, Object detail) {
        if (log) {
            Logger.debug("Cast session " + event + " " + detail);
        }
    }

    @Override
    public void onSessionStarting(Session session) {
        // The cast relies on the listener being registered for CastSession.class; any other
        // Session type would throw ClassCastException here and in the other raw callbacks.
        onSessionStarting((CastSession) session);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        onSessionStarted((CastSession) session, sessionId);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        onSessionStartFailed((CastSession) session, error);
    }

    @Override
    public void onSessionEnding(Session session) {
        onSessionEnding((CastSession) session);
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        onSessionEnded((CastSession) session, error);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        onSessionResuming((CastSession) session, sessionId);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        onSessionResumed((CastSession) session, wasSuspended);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        onSessionResumeFailed((CastSession) session, error);
    }

    /**
     * Overriding this without super skips handleSessionStarting.
     */
    public void onSessionStarting(CastSession session) {
        handleSessionStarting(session);
    }

    public void onSessionStarted(CastSession session, String sessionId) {
        handleSessionStarted(session, sessionId);
    }

    public void onSessionStartFailed(CastSession session, int error) {
        handleSessionStartFailed(session, error);
    }

    /**
     * Ending has no handle or onCast layer; the chain stops here.
     */
    public void onSessionEnding(CastSession session) {
        log("ending", session);
    }

    public void onSessionEnded(CastSession session, int error) {
        handleSessionEnded(session, error);
    }

    public void onSessionResuming(CastSession session, String sessionId) {
        handleSessionResuming(session, sessionId);
    }

    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        handleSessionResumed(session, wasSuspended);
    }

    public void onSessionResumeFailed(CastSession session, int error) {
        handleSessionResumeFailed(session, error);
    }

    public void handleSessionStarting(CastSession session) {
        log("starting", session);
    }

    /**
     * Overriding this without super keeps onCastSessionStarted from being called.
     */
    public void handleSessionStarted(CastSession session, String sessionId) {
        onCastSessionStarted(session, sessionId);
    }

    public void handleSessionStartFailed(CastSession session, int error) {
        log("start failed", error);
    }

    /**
     * Passes the error code on unchanged to onCastSessionEnded.
     */
    public void handleSessionEnded(CastSession session, int error) {
        onCastSessionEnded(session, error);
    }

    public void handleSessionResuming(CastSession session, String sessionId) {
        log("resuming", sessionId);
    }

    public void handleSessionResumed(CastSession session, boolean wasSuspended) {
        onCastSessionResumed(session, wasSuspended);
    }

    public void handleSessionResumeFailed(CastSession session, int error) {
        log("resume failed", error);
    }

    /**
     * The last layer for started events; its default logs the session id.
     */
    public void onCastSessionStarted(CastSession session, String sessionId) {
        log("started", sessionId);
    }

    public void onCastSessionEnded(CastSession session, int error) {
        log("ended", error);
    }

    /**
     * The last layer for resumed events; its default logs whether the session had been suspended.
     */
    public void onCastSessionResumed(CastSession session, boolean wasSuspended) {
        log("resumed", wasSuspended);
    }
}
