package com.selroria.common.dht;

import com.selroria.common.dht.owplus.IDHTItem;
import com.selroria.common.nodeid.UnifiedID;

import java.util.Set;

/**
 * Storage operations of a DHT: values are kept under a key on the nodes responsible for it.
 */
public interface DHT {

    /**
     * Stores a value for ttlMs milliseconds; the secret is what a later remove must present.
     */
    void put(UnifiedID key, IDHTItem value, long ttlMs, byte[] removalSecret);

    /**
     * Takes the same removal secret that was passed to put for this value.
     */
    void remove(UnifiedID key, IDHTItem value, byte[] removalSecret);

    /**
     * Looks up the values stored under a key; partial results go to the callback, if any.
     *
     * @return the values found, or null
     */
    Set lookup(UnifiedID key, LookupCallback callback, int timeoutMs) throws InterruptedException;
}
