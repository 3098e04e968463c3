package com.selroria.common.dht;

/**
 * This exception indicates that connecting to the DHT was cancelled.
 */
public class DHTConnectionAbortException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The form without a message, thrown by the cancellation checks during startup.
     */
    public DHTConnectionAbortException() {
        super();
    }

    public DHTConnectionAbortException(String msg) {
        super(msg);
    }
}
