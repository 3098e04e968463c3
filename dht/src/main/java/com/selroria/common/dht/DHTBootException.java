package com.selroria.common.dht;

/**
 * This exception indicates that a DHT node could not be started.
 */
public class DHTBootException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked. DhtNode.start rethrows it unchanged after running the close actions.
     */
    public DHTBootException(String msg) {
        super(msg);
    }

    public DHTBootException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
