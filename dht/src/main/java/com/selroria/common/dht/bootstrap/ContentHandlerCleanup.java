package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.HandlerRemover;

/**
 * Unregisters the content handler by running the remover given at setup time.
 */
class ContentHandlerCleanup implements Cleanup {
    final DhtNode dhtNode;
    private final HandlerRemover handler;

    ContentHandlerCleanup(DhtNode dhtNode, HandlerRemover handler) {
        this.dhtNode = dhtNode;
        this.handler = handler;
    }

    public void close() {
        handler.run();
    }

    public String getDescription() {
        return "Removing content message handler";
    }
}
