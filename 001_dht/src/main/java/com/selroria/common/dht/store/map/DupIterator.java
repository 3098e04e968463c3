package com.selroria.common.dht.store.map;

import java.util.Iterator;
import java.util.Map;

/**
 * Iterator over all key/value pairs that can remove the current value.
 */
class DupIterator implements Iterator {
    Iterator entryIterator;
    Map.Entry currentEntry;
    Iterator valueIterator;
    final HashDupDirectory directory;

    DupIterator(HashDupDirectory directory) {
        this.directory = directory;
        entryIterator = directory.directory.iterator();
        // With no keys, the value iterator stays null and hasNext returns false at once.
        if (entryIterator.hasNext()) {
            currentEntry = (Map.Entry) entryIterator.next();
            valueIterator = ((Map) currentEntry.getValue()).keySet().iterator();
        } else {
            valueIterator = null;
        }
    }

    public boolean hasNext() {
        if (valueIterator == null)
            return false;
        if (valueIterator.hasNext())
            return true;
        // Moves to the next key only after the current key's values are used up; a key whose map
        // is empty ends the iteration early.
        if (entryIterator.hasNext()) {
            currentEntry = (Map.Entry) entryIterator.next();
            valueIterator = ((Map) currentEntry.getValue()).keySet().iterator();
            return valueIterator.hasNext();
        }
        return false;
    }

    public Map.Entry next() {
        // next must follow a true hasNext, because hasNext is what moves to the next key.
        Object key = currentEntry.getKey();
        Object value = valueIterator.next();
        return new DupEntry(directory, this, key, value);
    }

    public void remove() {
        valueIterator.remove();
        // When the last value of a key is removed, the key goes too and the iterator moves on to
        // the next key immediately.
        if (((Map) currentEntry.getValue()).isEmpty()) {
            entryIterator.remove();
            if (entryIterator.hasNext()) {
                currentEntry = (Map.Entry) entryIterator.next();
                valueIterator = ((Map) currentEntry.getValue()).keySet().iterator();
            } else {
                valueIterator = null;
            }
        }
    }
}
