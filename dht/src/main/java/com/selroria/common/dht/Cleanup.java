package com.selroria.common.dht;

/**
 * An action run when a DHT node shuts down.
 */
public interface Cleanup {

    void close();

    /**
     * Only used in the debug log line written just before close runs.
     */
    String getDescription();
}
