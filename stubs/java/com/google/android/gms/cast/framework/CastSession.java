/* Stand-in for Google Play services' Cast framework (CastSession): a session with the stand-in receiver, holding its media client. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.HashMap;
import java.util.Map;

public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
    private double volume = 1.0;

    CastSession(String sessionId, CastDevice device) {
        super(sessionId);
        this.device = device;
    }

    public CastDevice getCastDevice() { return device; }

    /** Null once the session has ended. */
    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws java.io.IOException {
        messageCallbacks.put(namespace, callback);
    }

    /** Sends a custom message to the receiver; the stand-in receiver only logs it. */
    public void sendMessage(String namespace, String message) {
        android.util.Log.d("CastSession", "message to receiver on " + namespace + ": " + message);
    }

    public double getVolume() { return volume; }

    public void setVolume(double volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }

    void end() {
        connected = false;
        remoteMediaClient.stop();
        messageCallbacks.clear();
    }
}
