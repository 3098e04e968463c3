package com.selroria.common.dht.owplus;

import ow.a.i;

/**
 * The messaging end of a running DHT node: its handler host and the sender its routing uses.
 */
public interface OwPlusNode extends OwPlusHost {

    /**
     * Outgoing routing messages go through the returned object.
     */
    i getRoutingService();
}
