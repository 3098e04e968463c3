package com.selroria.common.nio.relay.server;

/**
 * Names other supernodes a relay server can point refused nodes to.
 */
public interface RelayHostListSource {

    /**
     * @return "host:port" of known nodes, or null
     */
    String[] getAddresses();
}
