package com.selroria.common.dht;

import java.io.IOException;

/**
 * This exception indicates that a node ID is not known.
 */
public class UnknownNodeIDException extends IOException {

    private static final long serialVersionUID = -6224498159829852316L;

    /**
     * Being an IOException, callers that already handle I/O failures also catch this.
     */
    public UnknownNodeIDException(String msg) {
        super(msg);
    }
}
