package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.NodeInfo;

/**
 * Trivial relay ready event handler.
 */
class RelayReadyHandler implements com.selroria.common.nio.relay.client.RelayReadyListener {
    final DhtNode manager;

    private final NodeInfo localAddress;


    RelayReadyHandler(DhtNode manager, NodeInfo localAddress) {
        this.manager = manager;
        this.localAddress = localAddress;
    }

    public void onRelayReady(String relayAddress) {
        // The public address and port are checked before the relay address is passed on.
        DhtNode.checkSupernodeAddress(localAddress.getPublicAddress().getHostAddress() +
                                           ":" + localAddress.getPublicPort());
        manager.onFatalError(relayAddress);
    }
}
