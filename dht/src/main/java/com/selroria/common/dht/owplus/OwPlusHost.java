package com.selroria.common.dht.owplus;

import ow.a.l;

/**
 * Hosts the handlers that incoming DHT messages are dispatched to.
 */
public interface OwPlusHost {

    /**
     * The MessageDispatcher implementation ignores a null handler.
     */
    void addHandler(l handler);

    void removeHandler(l handler);
}
