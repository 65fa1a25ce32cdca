package com.pribenia.cast.castlib;

import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

/**
 * The cast manager under its older name: the same object as {@link CastLibManager}.
 */
public abstract class CastManager {

    public static CastManager getInstance() {
        return CastLibManager.getInstance();
    }

    public abstract boolean isConnected() throws TransientNetworkDisconnectionException, NoConnectionException;

    public abstract boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException;
}
