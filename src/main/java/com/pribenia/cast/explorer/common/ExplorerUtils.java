package com.pribenia.cast.explorer.common;

import org.apache.commons.io.FilenameUtils;

public final class ExplorerUtils {
    private ExplorerUtils() {
    }

    /** Whether a file name or URL ends in an image extension, in any case. */
    public static boolean isImage(String name) {
        return MediaFormats.IMAGE_EXTENSIONS.contains(FilenameUtils.getExtension(name).toLowerCase());
    }
}
