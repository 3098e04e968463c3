package com.selroria.common.dht.owplus;

import ow.a.i;

/**
 * The messaging endpoint handed to the DHT routing: it takes handlers for incoming messages and
 * gives the sender for outgoing ones.
 */
public interface RpcClient extends OwPlusHost {

    /**
     * Outgoing messages go through the returned object; incoming ones reach the added handlers.
     */
    i getSender();
}
