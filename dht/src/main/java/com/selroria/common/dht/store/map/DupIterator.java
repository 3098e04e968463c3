package com.selroria.common.dht.store.map;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterator over a snapshot of all key/value pairs that can remove the current value from the
 * directory.
 */
class DupIterator implements Iterator {
    Iterator entryIterator;
    Map.Entry currentEntry;
    Iterator valueIterator;
    Object currentValue;
    final HashDupDirectory directory;

    DupIterator(HashDupDirectory directory) {
        this.directory = directory;
        List entries = new ArrayList();
        synchronized (directory) {
            for (Iterator it = directory.directory.iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                entries.add(new AbstractMap.SimpleEntry(entry.getKey(), new ArrayList(((Map) entry.getValue()).keySet())));
            }
        }
        entryIterator = entries.iterator();
        // With no keys, the value iterator stays null and hasNext returns false at once.
        if (entryIterator.hasNext()) {
            currentEntry = (Map.Entry) entryIterator.next();
            valueIterator = ((List) currentEntry.getValue()).iterator();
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
            valueIterator = ((List) currentEntry.getValue()).iterator();
            return valueIterator.hasNext();
        }
        return false;
    }

    public Map.Entry next() {
        // hasNext is what moves to the next key, so next asks it too.
        if (!hasNext())
            throw new NoSuchElementException();
        Object key = currentEntry.getKey();
        Object value = valueIterator.next();
        currentValue = value;
        return new DupEntry(directory, this, key, value);
    }

    public void remove() {
        // When the last value of a key is removed, the directory drops the key too.
        directory.a(currentEntry.getKey(), currentValue);
    }
}
