/* Stand-in for the Cast Companion Library (cast.callbacks.VideoCastConsumerImpl): callbacks of the cast manager, each doing nothing unless overridden. */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

public class VideoCastConsumerImpl {
    /** The device connected and its session started. */
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    /** The receiver's player state, position or media changed. */
    public void onRemoteMediaPlayerStatusUpdated() {
    }

    /** A queue command finished: statusCode 0 is success. */
    public void onMediaQueueOperationResult(int operationId, int statusCode) {
    }
}
