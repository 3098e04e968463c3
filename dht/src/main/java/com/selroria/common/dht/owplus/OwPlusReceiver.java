package com.selroria.common.dht.owplus;

import ow.a.d_2;

/**
 * A transport endpoint that listens for DHT messages on the local peer's address.
 */
public interface OwPlusReceiver extends RpcClient {

    d_2 getLocalPeer();

    /**
     * After this call, messages to the local peer are no longer received here.
     */
    void stop();
}
