/*
 * When the relay client reports ready, passes this node's public host:port to
 * DhtNode.checkSupernodeAddress, which needs the public address already set, then hands the relay
 * address to the manager's onFatalError.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.NodeInfo;

/**
 * Trivial relay ready event handler.
 */
class RelayReadyHandler implements com.selroria.common.nio.relay.client.RelayReadyListener {
    final DhtNode manager;

    private final NodeInfo nodeInfo;


    RelayReadyHandler(DhtNode manager, NodeInfo nodeInfo) {
        this.manager = manager;
        this.nodeInfo = nodeInfo;
    }

    public void onRelayReady(String relayAddress) {
        DhtNode.checkSupernodeAddress(nodeInfo.getPublicAddress().getHostAddress() +
                                           ":" + nodeInfo.getPublicPort());
        manager.onFatalError(relayAddress);
    }
}
