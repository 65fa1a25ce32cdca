// Stand-in for the FFmpeg Android library's FFmpegCommandAlreadyRunningException (com.github.hiteshsondhi88.libffmpeg).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
