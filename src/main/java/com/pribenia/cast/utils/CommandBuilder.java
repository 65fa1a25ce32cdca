package com.pribenia.cast.utils;

import java.io.File;

/** TranscodingService's names for StorageUtils' folder and ffmpeg commands. */
public class CommandBuilder {

    public static File getSegmentFolder() {
        return StorageUtils.getMovieFolder(ChromecastApplication.getAppContext());
    }

    /** ffmpeg prints the input's "  Duration: hh:mm:ss.SS" line. */
    public static String buildDurationCommand(String path) {
        return StorageUtils.buildProbeCommand(new File(path));
    }

    public static String buildAudioCommand(String input, File output) {
        return StorageUtils.buildAudioCommand(input, output);
    }

    public static String buildHlsCommand(String input, File playlist, String folder, String segmentName, int startNumber) {
        return StorageUtils.buildTranscodeCommand(input, playlist, folder, segmentName, startNumber);
    }

    /** A short clip is cut into segments of segmentSeconds. */
    public static String buildShortVideoHlsCommand(String input, File playlist, String folder, String segmentName, int startNumber, int segmentSeconds) {
        return StorageUtils.buildTranscodeCommand(input, playlist, folder, segmentName, startNumber, segmentSeconds);
    }
}
