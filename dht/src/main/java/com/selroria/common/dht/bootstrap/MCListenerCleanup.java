/*
 * Cleanup step that asks an MCListener to stop, which only clears its running flag. Exceptions
 * from stop or the logging are caught and discarded.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;

class MCListenerCleanup implements Cleanup {
    final DhtNode dhtNode;
    private final MCListener listener;

    MCListenerCleanup(DhtNode dhtNode, MCListener listener) {
        this.dhtNode = dhtNode;
        this.listener = listener;
    }

    public void close() {
        try {
            if (DhtNode.logger.isDebugEnabled()) {
                DhtNode.logger.debug("Stopping MCListener.");
            }

            listener.stop();
        } catch (Exception e) {
        }

    }

    public String getDescription() {
        return "MCListener cleanup";
    }
}
