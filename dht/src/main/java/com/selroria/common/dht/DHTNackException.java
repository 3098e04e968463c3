package com.selroria.common.dht;

/**
 * This exception indicates that a peer refused a DHT request, with an error code.
 */
public class DHTNackException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The refusing peer's error code, kept alongside the message for callers.
     */
    private final int errorCode;

    public DHTNackException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
