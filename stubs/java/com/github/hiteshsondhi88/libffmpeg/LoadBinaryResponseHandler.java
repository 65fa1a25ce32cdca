// Stand-in for the FFmpeg Android library's LoadBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg).
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    /** The ffmpeg binary is there but can't be run. */
    public void onFailure() {
    }
}
