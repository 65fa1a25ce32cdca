package com.pribenia.cast.explorer.common;

import com.pribenia.cast.utils.CacheVideoItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What was learnt about each video file while the app runs, by path: its duration in milliseconds
 * and whether the receiver plays it as it is. Null means not known yet.
 */
public final class CacheHelper {
    private static final Map<String, Long> durations = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> supported = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    public static Long findDuration(CacheVideoItem item) {
        return getDuration(item.getPath());
    }

    public static Long getDuration(String path) {
        return path == null ? null : durations.get(path);
    }

    public static void saveDuration(CacheVideoItem item, long duration) {
        if (item.getPath() != null) {
            durations.put(item.getPath(), duration);
        }
    }

    public static Boolean isSupported(String path) {
        return path == null ? null : supported.get(path);
    }

    public static void saveSupported(CacheVideoItem item, boolean value) {
        if (item.getPath() != null) {
            supported.put(item.getPath(), value);
        }
    }
}
