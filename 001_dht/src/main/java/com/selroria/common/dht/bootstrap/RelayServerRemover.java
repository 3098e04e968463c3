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

    public void close() {
        // The server and its handler are unregistered, and the handler is removed under both
        // message policies too.
        com.selroria.common.nio.NioDispatcher.getInstance().unregister(relayServer);
        com.selroria.common.nio.NioDispatcher.getInstance().unregister(relayServerHandle);
        com.selroria.common.nio.NioDispatcher.getInstance().unregister(MessagePolicy.PRIMARY, relayServerHandle);
        com.selroria.common.nio.NioDispatcher.getInstance().unregister(MessagePolicy.SECONDARY, relayServerHandle);
    }

    public String getDescription() {
        return "Removing relay server";
    }
}
