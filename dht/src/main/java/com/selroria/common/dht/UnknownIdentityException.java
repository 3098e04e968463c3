package com.selroria.common.dht;

/**
 * This exception indicates that an identity has no entry in the DHT.
 */
public class UnknownIdentityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Identity "u1" with msg "not found" gives the message "u1: not found".
     */
    public UnknownIdentityException(String identity, String msg) {
        super(identity + ": " + msg);
    }
}
