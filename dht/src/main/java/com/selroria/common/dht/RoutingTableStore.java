package com.selroria.common.dht;

/**
 * Where a node keeps its routing table between sessions.
 */
public interface RoutingTableStore {

    /**
     * Keeps the peers of the routing table, replacing those kept before.
     */
    void save(IDHTPeerAddress[] peers);
}
