// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.b;

import com.selroria.common.nodeid.UnifiedID;

import ow.routing.g;

/**
 * The Kademlia routing algorithm: closeness is the XOR distance of IDs.
 */
public abstract class d implements g {

    public ow.routing.d a(ow.routing.c config, UnifiedID self) {
        return new b((a) config, self);
    }
}
