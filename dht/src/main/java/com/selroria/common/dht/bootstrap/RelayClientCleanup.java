/*
 * Cleanup step that stops the relay client on close; exceptions from stop are not caught here.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.relay.client.RelayClient;

class RelayClientCleanup implements Cleanup {
    private final RelayClient relayClient;

    RelayClientCleanup(RelayClient relayClient) {
        this.relayClient = relayClient;
    }

    public void close() {
        relayClient.stop();
    }

    public String getDescription() {
        return "Stopping supernode relay client";
    }
}
