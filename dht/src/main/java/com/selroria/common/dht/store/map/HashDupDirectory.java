/*
 * Stores several values per key by mapping each key to an inner HashMap whose keys are the values
 * themselves, held in a HashDirectory. put, j, remove and a lock on this object, and DupIterator
 * locks it too to take its snapshot. size counts keys, not values.
 */
package com.selroria.common.dht.store.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wrapper around a dictionary.
 */
public class HashDupDirectory implements ow.b.d {

    private static final Logger logger = Logger.getLogger(HashDupDirectory.class);

    ow.b.a directory;

    HashDupDirectory(Class hashType, Class valueType, String workingDirectory, String name, String backupName, long timeToLive) {
        directory = new HashDirectory(hashType, null, workingDirectory, name, backupName, timeToLive);
        if (logger.isInfoEnabled())
            logger.info("[SelroriaHashDupDirectory/constructor]");
    }

    public void put(Object key, Object value) {
        synchronized (this) {
            // Reading and creating happen under one lock, or two puts for a new key could each
            // install a map and lose a value.
            Map dupMap = (Map) directory.get(key);
            if (dupMap == null) {
                dupMap = new HashMap();
                directory.put(key, dupMap);
            }
            // remove/put to update object... may be a different version.
            dupMap.remove(value);
            dupMap.put(value, value);
        }
    }

    public Set j(Object key) {
        Set valueSet = null;
        synchronized (this) {
            Map dupMap = (Map) directory.get(key);
            if (dupMap != null) {
                // Returns a copy that callers can change freely. A key with no entry gives null,
                // not an empty set.
                valueSet = new HashSet();
                valueSet.addAll(dupMap.keySet());
            }
        }
        return valueSet;
    }

    public void remove(Object key) {
        synchronized (this) {
            directory.remove(key);
        }
    }

    public void a(Object key, Object value) {
        synchronized (this) {
            Map m = (Map) directory.get(key);
            if (m != null) {
                m.remove(value);
                // Dropping an emptied key keeps size equal to the number of keys that still hold
                // values.
                if (m.isEmpty())
                    directory.remove(key);
            }
        }
    }

    public boolean isEmpty() {
        return directory.isEmpty();
    }

    public int size() {
        return directory.size();
    }

    public void clear() {
        directory.clear();
    }

    public void close() {
        directory.close();
    }

    public Iterator eE() {
        return directory.eE();
    }

    public Iterator iterator() {
        return new DupIterator(this);
    }

    public void a(Iterator i) {
    }

    public void b(Iterator i) {
    }

    public void eC() {
    }
}
