/* Stand-in for the Cast Companion Library (cast.exceptions.TransientNetworkDisconnectionException): the device is connected but has no media channel. */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

import java.io.IOException;

public class TransientNetworkDisconnectionException extends IOException {
    public TransientNetworkDisconnectionException() {
        super("The connection to the Cast device is interrupted");
    }
}
