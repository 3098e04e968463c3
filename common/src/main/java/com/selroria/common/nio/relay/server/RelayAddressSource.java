package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

/**
 * Gives a supernode the addresses it relays for and tells its own host.
 */
public interface RelayAddressSource {

    /**
     * @return the relay addresses, or null
     */
    IRelayNetworkAddress[] getRelayAddresses();

    /**
     * True if the address names this supernode's own host.
     */
    boolean isSameHost(IRelayNetworkAddress address);
}
