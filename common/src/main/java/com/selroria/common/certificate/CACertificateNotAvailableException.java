package com.selroria.common.certificate;

/**
 * The CA certificate is not configured or cannot be read.
 */
public class CACertificateNotAvailableException extends RuntimeException {

    /**
     * Unchecked, so callers of getCAPublicKey need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public CACertificateNotAvailableException(String message) {
        super(message);
    }

    public CACertificateNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
