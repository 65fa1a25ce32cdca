/*
 * Keeps one store over the private preferences file "tinydb", shared through the enum's single
 * constant; each put is saved with apply(), so the disk write happens later.
 */
package com.pribenia.cast.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's small key-value store, kept in shared preferences. */
public enum TinyDbWrap {
    INSTANCE;

    private TinyDb tinyDb;

    /**
     * Synchronized so that two first callers can't build two stores; the store is built from
     * ChromecastApplication's context on the first call only.
     */
    public synchronized TinyDb getTinyDb() {
        if (tinyDb == null) {
            tinyDb = new TinyDb(ChromecastApplication.getAppContext());
        }
        return tinyDb;
    }

    public static class TinyDb {
        private final SharedPreferences preferences;

        TinyDb(Context context) {
            preferences = context.getSharedPreferences("tinydb", Context.MODE_PRIVATE);
        }

        public void putBoolean(String key, boolean value) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }
}
