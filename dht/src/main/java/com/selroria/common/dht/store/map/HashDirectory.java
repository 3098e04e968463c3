/*
 * Keeps key/value pairs in memory in a HashMap that is reached only through a synchronized view.
 * close and eC do nothing, so the contents last as long as this object.
 */
package com.selroria.common.dht.store.map;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wrapper around a HashMap.
 */
public class HashDirectory implements ow.b.a {
    private static final Logger logger = Logger.getLogger(HashDirectory.class);


    private HashMap hashMap;
    /**
     * Every operation goes through this view. Iterating its key or entry sets still needs the
     * caller to hold the map's lock, as Collections.synchronizedMap requires.
     */
    private Map map;

    /**
     * Ctor.
     */
    protected HashDirectory(Class hashType, Class valueType, String workingDirectory, String name, String backupName, long timeToLive) {
        logger.info("[SelroriaHashDirectory/constructor]");
        hashMap = new HashMap();
        map = Collections.synchronizedMap(hashMap);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public Object get(Object key) {
        if (logger.isDebugEnabled())
            logger.debug("[HashDirectory/get] Getting value for " + key);
        return map.get(key);
    }

    public void remove(Object key) {
        map.remove(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void close() {
    }

    public void clear() {
        map.clear();
    }

    /**
     * Returns an iterator over keys only, while iterator below gives key/value entries.
     */
    public Iterator eE() {
        return map.keySet().iterator();
    }

    public Iterator iterator() {
        return map.entrySet().iterator();
    }

    public void eC() {
    }

    public int size() {
        return map.size();
    }
}
