/*
 * Cleanup step that persists routing data on close. It passes the store and the value returned by
 * the dht object's bJ call to DhtNode.saveRoutingTable. Any exception is logged as an error
 * instead of thrown.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.RoutingTableStore;

class RoutingTableSaveCleanup implements Cleanup {
    private final ow.dht.a dht;
    private final RoutingTableStore routingTable;

    RoutingTableSaveCleanup(ow.dht.a dht, RoutingTableStore routingTable) {
        this.dht = dht;
        this.routingTable = routingTable;
    }

    public void close() {
        try {
            if (DhtNode.logger.isDebugEnabled()) {
                DhtNode.logger.debug("(Disconnect) Saving DHT routing table.");
            }
            DhtNode.saveRoutingTable(routingTable, dht.bJ());
        } catch (Exception e1) {
            DhtNode.logger.error("Error", e1);
        }
    }

    public String getDescription() {
        return "Saving DHT routing table";
    }
}
