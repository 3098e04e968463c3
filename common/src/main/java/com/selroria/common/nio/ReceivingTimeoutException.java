/*
 * An IOException subtype for a reply that did not arrive in time, carrying only a message.
 */
package com.selroria.common.nio;

import java.io.IOException;

/**
 * No reply arrived in time.
 */
public class ReceivingTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    public ReceivingTimeoutException(String message) {
        super(message);
    }
}
