package com.selroria.common.dht;

/**
 * Where a node keeps its routing table between sessions.
 */
public interface RoutingTableStore {
}
