package com.selroria.common.dht;

/**
 * This exception indicates that the DHT messaging layer is shutting down.
 */
public class DHTUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Always built with a cause, unlike the other DHT exceptions here.
     */
    public DHTUnavailableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
