package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

/**
 * Carries messages between a supernode and the nodes it relays for, both
 * ways, signing them with the node's protocol signature.
 */
public class ServerRelaySender implements RelayServerHandler {
    private final IRelayNetworkAddress localAddress;

    private final byte[] signature;

    private RelayAddressSource handler;

    public ServerRelaySender(IRelayNetworkAddress localAddress, byte[] signature) {
        this.localAddress = localAddress;
        this.signature = signature;
    }

    /**
     * @param handler gives the relay addresses offered to other nodes
     */
    public void setHandler(RelayAddressSource handler) {
        this.handler = handler;
    }
}
