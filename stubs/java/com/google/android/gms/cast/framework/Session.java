/* Stand-in for Google Play services' Cast framework (Session): a connection to a receiver. */
package com.google.android.gms.cast.framework;

public abstract class Session {
    private final String sessionId;
    boolean connected;

    protected Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() { return sessionId; }
    public boolean isConnected() { return connected; }
}
