package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.util.HashMap;
import java.util.Map;

/**
 * The relayed nodes a supernode serves, by identity, each with the
 * connection the node keeps to the supernode.
 */
public class RelayAddressRegistry {
    /**
     * Keyed by the identity text from sz(), so a node has at most one connection here.
     */
    private final Map<String, NioTransport> clients = new HashMap<String, NioTransport>();

    /**
     * Registers the node, or moves it to a new connection.
     */
    public synchronized void register(IRelayNetworkAddress client, NioTransport connection) {
        // A node that registers again replaces its old connection, so the count does not grow.
        this.clients.put(client.sz(), connection);
    }

    /**
     * Unregisters the node unless it has moved to another connection since.
     */
    public synchronized void unregister(IRelayNetworkAddress client, NioTransport connection) {
        // The two-argument remove drops the entry only while it still maps to this connection, so
        // a late release of an old connection keeps the newer one.
        this.clients.remove(client.sz(), connection);
    }

    /**
     * @return the connection of the registered node with that identity, or null
     */
    public synchronized NioTransport lookup(String identity) {
        return this.clients.get(identity);
    }

    public synchronized int size() {
        return this.clients.size();
    }
}
