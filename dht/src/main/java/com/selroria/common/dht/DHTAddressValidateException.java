package com.selroria.common.dht;

/**
 * This exception indicates that a node address failed validation (certificate, signature or id).
 */
public class DHTAddressValidateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so validate can throw it without a throws clause on any caller.
     */
    public DHTAddressValidateException(String msg) {
        super(msg);
    }

    public DHTAddressValidateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
