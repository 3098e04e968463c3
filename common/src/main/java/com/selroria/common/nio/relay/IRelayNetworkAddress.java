package com.selroria.common.nio.relay;

import java.net.SocketAddress;

/**
 * The address of a node as the relay layer sees it: its identity and the
 * host and port it is reached at.
 */
public interface IRelayNetworkAddress {

    /**
     * @return the node's identity text
     */
    String sz();

    String getHostAddress();

    int getPort();

    /**
     * The destination type NioTransport takes.
     */
    SocketAddress getSocketAddress();
}
