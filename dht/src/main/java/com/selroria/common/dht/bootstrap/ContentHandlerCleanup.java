/*
 * Wraps a HandlerRemover as a Cleanup step: each close runs the remover, and the description names
 * the step.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.HandlerRemover;

class ContentHandlerCleanup implements Cleanup {
    final DhtNode dhtNode;
    private final HandlerRemover remover;

    ContentHandlerCleanup(DhtNode dhtNode, HandlerRemover remover) {
        this.dhtNode = dhtNode;
        this.remover = remover;
    }

    public void close() {
        remover.run();
    }

    public String getDescription() {
        return "Removing content message handler";
    }
}
