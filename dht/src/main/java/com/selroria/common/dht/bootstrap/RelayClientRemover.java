/*
 * Cleanup task that detaches a relay client from NioService: it unregisters the first entry of
 * relayClients and removes the handler both generally and from the outbound and inbound message
 * policies.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.MessagePolicy;

/**
 * Removes relay client from various places.
 */
class RelayClientRemover implements Cleanup {
    final DhtNode manager;

    private final com.selroria.common.nio.relay.client.RelayClient[] relayClients;

    private final com.selroria.common.nio.relay.client.RelayClientHandler relayClientHandle;


    RelayClientRemover(DhtNode manager, com.selroria.common.nio.relay.client.RelayClient[] relayClients, com.selroria.common.nio.relay.client.RelayClientHandler relayClientHandle) {
        this.manager = manager;
        this.relayClients = relayClients;
        this.relayClientHandle = relayClientHandle;
    }

    /**
     * relayClients must hold at least one element, or this throws ArrayIndexOutOfBoundsException
     * before any handler is unregistered.
     */
    public void close() {
        com.selroria.common.nio.NioService.getInstance().unregister(relayClients[0]);
        com.selroria.common.nio.NioService.getInstance().unregister(relayClientHandle);
        com.selroria.common.nio.NioService.getInstance().unregister(MessagePolicy.OUTBOUND, relayClientHandle);
        com.selroria.common.nio.NioService.getInstance().unregister(MessagePolicy.INBOUND, relayClientHandle);
    }

    public String getDescription() {
        return "Removing relay client";
    }
}
