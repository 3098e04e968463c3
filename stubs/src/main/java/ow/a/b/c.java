// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a.b;

import com.selroria.common.dht.IDHTAddress;

/**
 * Waits the full timeout for every reply.
 */
public class c extends b {

    public int a(IDHTAddress peer, int timeoutMs) {
        return timeoutMs;
    }
}
