/* Stand-in for Google Play services' Cast framework (media.uicontroller.UIController): keeps one view in step with the session's media. */
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class UIController {
    private RemoteMediaClient remoteMediaClient;

    protected final RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void onSessionConnected(CastSession castSession) {
        remoteMediaClient = castSession.getRemoteMediaClient();
        onMediaStatusUpdated();
    }

    public void onSessionEnded() {
        remoteMediaClient = null;
    }

    public void onMediaStatusUpdated() {
    }

    public void onSendingRemoteMediaRequest() {
    }
}
