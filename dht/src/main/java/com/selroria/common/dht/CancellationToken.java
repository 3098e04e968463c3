package com.selroria.common.dht;

/**
 * Tells a long operation whether it should stop.
 */
public interface CancellationToken {

    /**
     * Polled between startup steps. A true result makes the caller throw
     * DHTConnectionAbortException.
     */
    boolean isCancelled();
}
