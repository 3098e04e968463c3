package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.net.InetSocketAddress;

/**
 * Keeps a firewalled node's connection to its supernode, through which the
 * node is reached.
 */
public class RelayClient {
    private final IRelayNetworkAddress localAddress;

    private final InetSocketAddress supernodeAddress;

    private final RelayTransport transport;

    private final RelayConnectionStatus status;

    private RelayReadyListener handler;

    public RelayClient(IRelayNetworkAddress localAddress, InetSocketAddress supernodeAddress,
            RelayTransport transport, RelayConnectionStatus status) {
        this.localAddress = localAddress;
        this.supernodeAddress = supernodeAddress;
        this.transport = transport;
        this.status = status;
    }

    /**
     * @param handler told when the relay connection is ready
     */
    public void setHandler(RelayReadyListener handler) {
        this.handler = handler;
    }

    public void start() {
        throw new UnsupportedOperationException("pending G");
    }

    public void stop() {
        throw new UnsupportedOperationException("pending G");
    }
}
