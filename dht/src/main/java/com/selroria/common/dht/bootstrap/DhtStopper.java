package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.BootstrapSource;
import com.selroria.common.dht.Cleanup;

/**
 * Stops a bootstrapped DHT and withdraws the address reported to the bootstrap source.
 */
class DhtStopper implements Cleanup {
    /**
     * Stopped before the reported address is withdrawn, so the address is cleared only after the
     * DHT is down.
     */
    private final ow.dht.a dht;
    private final BootstrapSource source;

    DhtStopper(ow.dht.a dht, BootstrapSource source) {
        this.dht = dht;
        this.source = source;
    }

    public void close() {
        dht.stop();
        // The source is optional; without it only the DHT is stopped.
        if (source != null) {
            source.setReportedAddress(null);
        }
    }

    public String getDescription() {
        return "Stopping DHT";
    }
}
