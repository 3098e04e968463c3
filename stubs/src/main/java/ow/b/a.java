// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.b;

import java.util.Iterator;

/**
 * A directory holding one value per key. Iterating gives its key/value entries.
 */
public interface a extends Iterable {

    void put(Object key, Object value);

    /**
     * @return the value, or null
     */
    Object get(Object key);

    void remove(Object key);

    boolean isEmpty();

    int size();

    void clear();

    void close();

    /**
     * @return an iterator over the keys
     */
    Iterator eE();
}
