package org.galteza.util;

import java.util.Map;

/**
 * A cache over a backing Map; an {@link ExpiryTask} takes an entry out when its time
 * to live runs out.
 */
public class CacheMap {
    private final Map map;

    public CacheMap(Map map) {
        this.map = map;
    }

    public Object get(Object key) {
        return map.get(key);
    }

    /**
     * Gives code in this package access to the backing map.
     */
    static Map getMap(CacheMap c) {
        return c.map;
    }
}
