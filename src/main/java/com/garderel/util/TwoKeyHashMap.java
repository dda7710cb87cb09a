package com.garderel.util;

import java.util.HashMap;

/**
 *  A Map that requires two keys to access values. Equivalent to a HashMap with values that are HashMaps.
 */
public class TwoKeyHashMap<T> extends HashMap<String,HashMap<String,T> > {

    
    /**
     * Returns null when either key is absent or the stored value is null.
     */
    public T getValue(String key1, String key2) {
        HashMap<String,T> submap = get(key1);
        if (submap == null) return null;
        return submap.get(key2);
    }
    
    public void put(String key1, String key2, T value) {
        HashMap<String,T> submap = get(key1);
        // The inner map is created on the first put for key1.
        if (submap == null) {
            submap = new HashMap<String,T>();
            put(key1, submap);
        }
        submap.put(key2, value);
    }
}
