package com.syretec.javux.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Map from String keys to values, kept sorted by key, with access by position. Keys compare case
 * sensitively; a null value is stored like any other.
 */
public class SortMap {
    private final ArrayList<String> keys = new ArrayList<String>();
    private final ArrayList<Object> values = new ArrayList<Object>();

    /** Position of key, or -1 when absent. */
    public int find(String key) {
        int i = Collections.binarySearch(keys, key);
        return i < 0 ? -1 : i;
    }

    public Object get(String key) {
        int i = find(key);
        return i == -1 ? null : values.get(i);
    }

    /** Inserts key in order, or replaces its value. */
    public void set(String key, Object value) {
        int i = Collections.binarySearch(keys, key);
        if (i >= 0) {
            values.set(i, value);
        } else {
            keys.add(-i - 1, key);
            values.add(-i - 1, value);
        }
    }

    public Object remove(String key) {
        int i = find(key);
        if (i == -1)
            return null;
        keys.remove(i);
        return values.remove(i);
    }

    public String key(int i) {
        return keys.get(i);
    }

    public Object value(int i) {
        return values.get(i);
    }

    public int size() {
        return keys.size();
    }
}
