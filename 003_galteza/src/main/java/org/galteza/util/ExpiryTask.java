package org.galteza.util;

import java.lang.ref.WeakReference;

/**
 * A TimerTask which expires an entry from the {@link CacheMap}
 * after the specified TTL
 */
class ExpiryTask extends TimerTask {
    private final CacheMap owner;
    private WeakReference keyRef;
    private long expiresAt;
    private CacheMap cache;
    
    public ExpiryTask(CacheMap owner, Object key, long ttl, CacheMap cache) {
	this.owner = owner;
	// The key is held weakly so a pending task does not keep it alive; if it has been collected,
	// run does nothing.
	this.keyRef = new WeakReference(key);
	this.cache = cache;
	this.expiresAt = ttl + System.currentTimeMillis();
    }

    public void run() {
	Object key = keyRef.get();
	if (key != null && CacheMap.getMap(owner).containsKey(key)) {
	    Object obj = CacheMap.getMap(owner).remove(key);
	    if (obj instanceof CacheEntry) {
		((CacheEntry)obj).expire(key, cache);
	    }
	}
    }

    /**
     * Return the number of milliseconds until the expiry task runs
     */
    public long getTTL() {
	// Negative once the expiry time has passed.
	return expiresAt - System.currentTimeMillis();
    }
}
