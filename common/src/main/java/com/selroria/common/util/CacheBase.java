package com.selroria.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-memory cache. Unless eternal, an entry expires once it is older than
 * the time to live or unread for longer than the time to idle (0: no limit);
 * when the cache is full the least recently used entry is dropped.
 * Subclasses configure it with the setters, then call {@link #initialize()}.
 */
public class CacheBase {

    private String name;
    private boolean eternal;
    private int maxElementsInMemory;
    private boolean overflowToDisk;
    private long timeToIdleSeconds;
    private long timeToLiveSeconds;
    /**
     * Null until initialize(), so put and get must come after it.
     */
    private Map<Object, Element> elements;

    private static final class Element {
        final Object value;
        final long created;
        /**
         * Refreshed on every successful read and checked against the time to idle.
         */
        long lastAccess;

        Element(Object value, long now) {
            this.value = value;
            this.created = now;
            this.lastAccess = now;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEternal(boolean eternal) {
        this.eternal = eternal;
    }

    /**
     * @param maxElementsInMemory the most entries kept; 0 for no limit
     */
    public void setMaxElementsInMemory(int maxElementsInMemory) {
        this.maxElementsInMemory = maxElementsInMemory;
    }

    /**
     * Only false is supported: the cache keeps its entries in memory.
     */
    public void setOverflowToDisk(boolean overflowToDisk) {
        this.overflowToDisk = overflowToDisk;
    }

    public void setTimeToIdleSeconds(long timeToIdleSeconds) {
        this.timeToIdleSeconds = timeToIdleSeconds;
    }

    public void setTimeToLiveSeconds(long timeToLiveSeconds) {
        this.timeToLiveSeconds = timeToLiveSeconds;
    }

    /**
     * Creates the (empty) store with the settings made so far.
     */
    public synchronized void initialize() {
        // Fails at setup instead of quietly keeping everything in memory.
        if (overflowToDisk) {
            throw new IllegalStateException("Cache " + name + " keeps its entries in memory only");
        }
        // Read once here, so changing the limit after initialize() does not affect this store.
        final int max = maxElementsInMemory;
        // Access order (true) keeps the least recently read entry eldest, so eviction drops that
        // one.
        elements = new LinkedHashMap<Object, Element>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<Object, Element> eldest) {
                // With max 100, the 101st distinct key drops the least recently used entry; 0 or
                // less never evicts.
                return max > 0 && size() > max;
            }
        };
    }

    public synchronized void put(Object key, Object value) {
        // Putting an existing key again resets both its creation and access times.
        elements.put(key, new Element(value, System.currentTimeMillis()));
    }

    /**
     * @return the live value for the key, or null if there is none or it has expired
     */
    public synchronized Object get(Object key) {
        Element element = elements.get(key);
        if (element == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Expired entries are removed only when read; unread ones stay until they are evicted for
        // size.
        if (!eternal && (expired(element.created, timeToLiveSeconds, now)
                || expired(element.lastAccess, timeToIdleSeconds, now))) {
            elements.remove(key);
            return null;
        }
        element.lastAccess = now;
        return element.value;
    }

    private static boolean expired(long since, long limitSeconds, long now) {
        // A limit of zero or less never expires. With 30 s, an entry that is 30000 ms old has
        // expired.
        return limitSeconds > 0 && now - since >= limitSeconds * 1000L;
    }
}
