package com.selroria.common.nio.relay.client;

/**
 * Told when the relay connection to the supernode is ready.
 */
public interface RelayReadyListener {

    /**
     * @param relayAddress "host:port" the node is reached at through the relay
     */
    void onRelayReady(String relayAddress);
}
