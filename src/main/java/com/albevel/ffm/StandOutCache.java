/*
 * Keeps open windows in a two-level map, from service class to window id to window view, so each
 * class has its own id space. A class's inner map is made on its first put and stays even when
 * emptied. For a class with no map, getCache returns null, getCacheIds returns an empty set and
 * getCacheSize returns 0.
 */
package com.albevel.ffm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the open windows by window class and id.
 */
public class StandOutCache {
    private final HashMap<Class<?>, LinkedHashMap<Integer, StandOutUIWindow>> mCache = new HashMap<>();

    public void putCache(int id, Class<?> cls, StandOutUIWindow window) {
        LinkedHashMap<Integer, StandOutUIWindow> map = mCache.get(cls);
        if (map == null) {
            map = new LinkedHashMap<>();
            mCache.put(cls, map);
        }
        // A put with an existing id replaces the window but keeps that id's first place in the
        // order.
        map.put(id, window);
    }

    public StandOutUIWindow getCache(int id, Class<?> cls) {
        LinkedHashMap<Integer, StandOutUIWindow> map = mCache.get(cls);
        return map == null ? null : map.get(id);
    }

    public boolean isCached(int id, Class<?> cls) {
        return getCache(id, cls) != null;
    }

    public void removeCache(int id, Class<?> cls) {
        LinkedHashMap<Integer, StandOutUIWindow> map = mCache.get(cls);
        if (map != null) map.remove(id);
    }

    public Set<Integer> getCacheIds(Class<?> cls) {
        LinkedHashMap<Integer, StandOutUIWindow> map = mCache.get(cls);
        // Returns a copy in insertion order, so later puts and removes leave the returned set as
        // it was.
        return map == null ? new LinkedHashSet<Integer>() : new LinkedHashSet<>(map.keySet());
    }

    public int getCacheSize(Class<?> cls) {
        LinkedHashMap<Integer, StandOutUIWindow> map = mCache.get(cls);
        return map == null ? 0 : map.size();
    }
}
