// Stand-in for the FFmpeg Android library's ExecuteBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

/** Callbacks of one FFmpeg.execute run, in the order onStart, onProgress..., onSuccess or onFailure, onFinish. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** One line of ffmpeg's output. */
    public void onProgress(String message) {
    }

    /** ffmpeg exited with status 0; message is its whole output. */
    public void onSuccess(String message) {
    }

    /** ffmpeg could not start, exited with another status or was killed; message is its output. */
    public void onFailure(String message) {
    }

    public void onFinish() {
    }

    /** The finish as TranscodingService's build of the library reports it: whether the run succeeded. */
    public void onFinish(boolean success) {
        onFinish();
    }
}
