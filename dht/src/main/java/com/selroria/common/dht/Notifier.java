package com.selroria.common.dht;

/**
 * Receives the report that a node can no longer work.
 */
public interface Notifier {

    /**
     * DhtNode disconnects its application if one is set, and otherwise stops itself.
     */
    void onFatalError(String message);
}
