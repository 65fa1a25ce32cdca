package com.pribenia.cast.explorer.common;

import java.util.Arrays;
import java.util.List;

/** Lower-case file extensions, without the dot, that the receiver shows or plays. */
public final class MediaFormats {
    public static final List<String> AUDIO_EXTENSIONS =
            Arrays.asList("mp3", "aac", "m4a", "wav", "flac", "ogg", "oga", "opus");
    public static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private MediaFormats() {
    }
}
