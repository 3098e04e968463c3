package com.selroria.common.crypto;

/**
 * A certificate cannot serve to check a signature: unreadable, expired or with
 * an unusable key.
 */
public class InvalidCertificateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is null when expiry, not an exception, is the reason.
     */
    public InvalidCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
