/*
 * Serializable key, value and timestamp triple, so FileStorage can write it to a file; the key is
 * stored but has no getter.
 */
package com.e.b.storage;

import java.io.Serializable;

public class CacheEntry implements Serializable {

    private String key;
    private String value;
    private long timestamp;

    public CacheEntry(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    public String getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
