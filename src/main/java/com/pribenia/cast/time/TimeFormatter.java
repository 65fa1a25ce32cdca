/*
 * Parses an ffmpeg hours:minutes:seconds time into milliseconds, rounding fractional seconds, and
 * returns 0 unless there are exactly three numeric fields.
 */
package com.pribenia.cast.time;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "01:02:05.50" (ffmpeg's time=) gives 3725500; text that is no such time gives 0. */
    public static long parseMillis(String time) {
        // time must be non-null, since trim runs before any check.
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
