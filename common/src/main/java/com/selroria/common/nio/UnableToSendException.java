package com.selroria.common.nio;

import java.io.IOException;

/**
 * A message could not be sent.
 */
public class UnableToSendException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * NioSocket throws it after a failed write has closed the connection.
     */
    public UnableToSendException(String message) {
        super(message);
    }
}
