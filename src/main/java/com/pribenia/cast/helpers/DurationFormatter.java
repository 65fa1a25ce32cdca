/*
 * Formats a count of seconds as zero-padded hours:minutes:seconds; hours do not wrap at 24.
 */
package com.pribenia.cast.helpers;

import java.util.Locale;

public class DurationFormatter {
    /** 3725 gives "01:02:05". */
    public static String formatSeconds(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
