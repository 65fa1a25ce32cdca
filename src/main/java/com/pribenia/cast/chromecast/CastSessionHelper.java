package com.pribenia.cast.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.pribenia.cast.utils.ChromecastApplication;
import com.pribenia.cast.utils.Logger;

/** The app's own message channel with its receiver. */
public class CastSessionHelper implements Cast.MessageReceivedCallback {
    private static final String NAMESPACE = "urn:x-cast:com.pribenia.cast";

    public static String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Logger.debug("RECEIVER: message " + message);
    }

    public static void onSessionStarted() {
        refreshSession();
    }

    /** Tells the receiver whether the user has premium, so that it shows its own ads only to free users. */
    public static void refreshSession() {
        CastSession session = CastContext.getSharedInstance(ChromecastApplication.getAppContext())
                .getSessionManager().getCurrentCastSession();
        if (session != null && session.isConnected()) {
            session.sendMessage(NAMESPACE, "{\"premium\":" + ChromecastApplication.isPro + "}");
        }
    }
}
