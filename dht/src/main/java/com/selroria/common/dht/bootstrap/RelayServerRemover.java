/*
 * Cleanup task that detaches a relay server: it unregisters the server and its handler from
 * NioService, then removes the handler from the outbound and inbound message policies.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.MessagePolicy;

/**
 * Removes relay server from various places.
 */
class RelayServerRemover implements Cleanup {
    final DhtNode manager;

    private final com.selroria.common.nio.relay.server.RelayServer relayServer;

    private final com.selroria.common.nio.relay.server.RelayServerHandler relayServerHandle;


    RelayServerRemover(DhtNode manager, com.selroria.common.nio.relay.server.RelayServer relayServer, com.selroria.common.nio.relay.server.RelayServerHandler relayServerHandle) {
        this.manager = manager;
        this.relayServer = relayServer;
        this.relayServerHandle = relayServerHandle;
    }

    /**
     * Each unregister is a separate NioService call, so an exception from one stops the remaining
     * calls from running.
     */
    public void close() {
        com.selroria.common.nio.NioService.getInstance().unregister(relayServer);
        com.selroria.common.nio.NioService.getInstance().unregister(relayServerHandle);
        com.selroria.common.nio.NioService.getInstance().unregister(MessagePolicy.OUTBOUND, relayServerHandle);
        com.selroria.common.nio.NioService.getInstance().unregister(MessagePolicy.INBOUND, relayServerHandle);
    }

    public String getDescription() {
        return "Removing relay server";
    }
}
