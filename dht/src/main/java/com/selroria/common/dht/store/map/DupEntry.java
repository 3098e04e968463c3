/*
 * Holds one key/value pair of a HashDupDirectory. Entries made by a DupIterator write a new value
 * back to the directory, while other entries change only themselves.
 */
package com.selroria.common.dht.store.map;

import java.util.Map;

/**
 * Map entry that can be replaced in an iteration.
 */
class DupEntry implements Map.Entry {
    Object key;
    Object value;
    DupIterator iterator = null;
    final HashDupDirectory directory;

    DupEntry(HashDupDirectory directory, Object key, Object value) {
        this.directory = directory;
        this.key = key;
        this.value = value;
    }

    DupEntry(HashDupDirectory directory, DupIterator iterator, Object key, Object value) {
        this.directory = directory;
        this.iterator = iterator;
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Object setValue(Object value) {
        Object oldValue = this.value;
        this.value = value;
        // The old value must be removed first because the directory keeps values as a set per key.
        // If it was the key's only value, a drops the key and put adds it back with the new value.
        if (iterator != null) {
            // replace the old value in the directory; the iterator walks a snapshot
            directory.a(key, oldValue);
            directory.put(key, value);
        }
        return oldValue;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
