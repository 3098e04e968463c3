/*
 * Signals that sending was refused, or a pending reply ended, because the reactor is stopped.
 */
package com.selroria.common.nio;

import java.io.IOException;

/**
 * The transport is shutting down.
 */
public class NioShutingDownException extends IOException {
    private static final long serialVersionUID = 1L;

    public NioShutingDownException(String message) {
        super(message);
    }
}
