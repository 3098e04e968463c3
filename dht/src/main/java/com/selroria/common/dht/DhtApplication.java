package com.selroria.common.dht;

/**
 * The application running on a DHT node, told when the node has to go.
 */
public interface DhtApplication {

    /**
     * Called by DhtNode.onFatalError instead of the node stopping itself.
     */
    void disconnect();
}
