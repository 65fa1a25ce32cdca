package com.fenveto;

import org.json.JSONObject;

/** Reads an ad's config entry; a required value that is missing raises MissingConfigException. */
public final class JsonConfigReader {

    public static class MissingConfigException extends Exception {
        MissingConfigException(String key) {
            super("Missing config value: " + key);
        }
    }

    /** The value of key, at least min; defaultValue when it is absent. */
    public static int getInt(JSONObject config, String key, int min, int defaultValue) {
        return config.has(key) ? Math.max(min, config.optInt(key, defaultValue)) : defaultValue;
    }

    public static double getDouble(JSONObject config, String key, String tag) throws MissingConfigException {
        double value = config.optDouble(key);
        return requireValue(!Double.isNaN(value), value, null, key, tag);
    }

    /** The value of key, or defaultValue; required when defaultValue is null. */
    public static String getString(JSONObject config, String key, String defaultValue) throws MissingConfigException {
        return requireValue(config.has(key), config.optString(key), defaultValue, key, "AdsManager");
    }

    /** value when valid, else the fallback; without a fallback the value is missing. */
    public static <T> T requireValue(boolean valid, T value, T fallback, String key, String tag) throws MissingConfigException {
        if (valid) {
            return value;
        }
        if (fallback != null) {
            return fallback;
        }
        DebugLog.ee(tag, "Missing config value: " + key);
        throw new MissingConfigException(key);
    }
}
