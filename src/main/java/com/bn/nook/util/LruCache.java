/*
 * Bounded map that drops its least recently used entry whenever an insertion takes its size past
 * the maximum given at construction.
 */
package com.bn.nook.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V>
{
    private final int mMaxEntries;

    public LruCache(final int maxEntries)
    {
        // Access order true makes each get or put move its entry to the tail, leaving the least
        // recently used entry first for eviction.
        super(maxEntries, 0.75f, true);
        this.mMaxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest)
    {
        return size() > this.mMaxEntries;
    }
}
