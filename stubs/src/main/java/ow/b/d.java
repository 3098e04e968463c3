// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.b;

import java.util.Set;

/**
 * A directory holding several values per key.
 */
public interface d {

    /**
     * Adds a value; an equal one is replaced.
     */
    void put(Object key, Object value);

    /**
     * @return the values of the key
     */
    Set j(Object key);

    /**
     * Removes every value of the key.
     */
    void remove(Object key);

    /**
     * Removes one value of the key.
     */
    void a(Object key, Object value);
}
