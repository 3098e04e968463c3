/*
 * Cleanup step that stops a HealthChecker; unlike MCListenerCleanup, an exception from stop
 * reaches the caller of close.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.rpc.HealthChecker;

class MessagingHealthCleanup implements Cleanup {
    final DhtNode dhtNode;
    private final HealthChecker checker;

    MessagingHealthCleanup(DhtNode dhtNode, HealthChecker checker) {
        this.dhtNode = dhtNode;
        this.checker = checker;
    }

    public void close() {
        checker.stop();
    }

    public String getDescription() {
        return "Removing messaging health tester";
    }
}
