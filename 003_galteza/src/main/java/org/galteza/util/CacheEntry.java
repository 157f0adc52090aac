package org.galteza.util;

/**
 * A value held in a {@link CacheMap} that is told when its time to live runs out and
 * it is taken out of the cache.
 */
public interface CacheEntry {
    void expire(Object key, CacheMap cache);
}
