package com.selroria.common.nio.relay.client;

/**
 * Told when a relayed node's relay through its supernode is down (the
 * supernode no longer answers, or refuses it), so that the node can be
 * brought up again through another relay. Nothing is told while the relay
 * works.
 */
public interface RelayReadyListener {

    /**
     * @param relayAddress "host:port" of the supernode whose relay is down
     */
    void onRelayReady(String relayAddress);
}
