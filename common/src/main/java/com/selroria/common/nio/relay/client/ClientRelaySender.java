package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.net.InetSocketAddress;

/**
 * Carries a relayed node's messages over its supernode connection, both
 * ways, signing them with the node's protocol signature.
 */
public class ClientRelaySender implements RelayClientHandler {
    private final IRelayNetworkAddress localAddress;

    private final InetSocketAddress supernodeAddress;

    private final byte[] signature;

    private final RelayConnectionStatus status;

    private RelayReadyListener handler;

    public ClientRelaySender(IRelayNetworkAddress localAddress, InetSocketAddress supernodeAddress,
            byte[] signature, RelayConnectionStatus status) {
        this.localAddress = localAddress;
        this.supernodeAddress = supernodeAddress;
        this.signature = signature;
        this.status = status;
    }

    /**
     * @param handler told of the relay registration
     */
    public void setHandler(RelayReadyListener handler) {
        this.handler = handler;
    }
}
