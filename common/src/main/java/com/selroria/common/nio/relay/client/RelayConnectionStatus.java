package com.selroria.common.nio.relay.client;

/**
 * Whether a relayed node's connection to its supernode is up; shared by the
 * relay client and the relay sender.
 */
public class RelayConnectionStatus {
    /**
     * Volatile so the keep-alive thread's writes are seen by pool threads running
     * ClientRelaySender without locking.
     */
    private volatile boolean connected;

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
