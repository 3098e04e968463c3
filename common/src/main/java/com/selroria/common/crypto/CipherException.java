package com.selroria.common.crypto;

/**
 * A cryptographic operation failed (unreadable key or certificate, failed
 * cipher or signature).
 */
public class CipherException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying security or parsing exception as the cause.
     */
    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
