package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * The relayed nodes a supernode serves, by identity.
 */
public class RelayAddressRegistry {
    private final Map<String, IRelayNetworkAddress> clients = new HashMap<String, IRelayNetworkAddress>();

    public synchronized void register(IRelayNetworkAddress client) {
        this.clients.put(client.sz(), client);
    }

    public synchronized void unregister(IRelayNetworkAddress client) {
        this.clients.remove(client.sz());
    }

    /**
     * @return the registered node with that identity, or null
     */
    public synchronized IRelayNetworkAddress lookup(String identity) {
        return this.clients.get(identity);
    }
}
