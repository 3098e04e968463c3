/*
 * Reports cancellation when the optional delegate token is cancelled or the manager is no longer
 * starting, so bootstrap stops once the manager leaves its starting state.
 */
package com.selroria.common.dht.bootstrap;

/**
 * Test for DHT manager shutdown or a client canceling.
 */
class CancellationChecker implements com.selroria.common.dht.CancellationToken {
    final DhtNode manager;
    private final com.selroria.common.dht.CancellationToken delegate;

    CancellationChecker(DhtNode manager, com.selroria.common.dht.CancellationToken delegate) {
        this.manager = manager;
        this.delegate = delegate;
    }

    public boolean isCancelled() {
        return (delegate != null && delegate.isCancelled()) || !manager.isStarting();
    }
}
