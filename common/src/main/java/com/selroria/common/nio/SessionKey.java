package com.selroria.common.nio;

/**
 * Identifies the session (initiator and sequence) a message belongs to.
 */
public interface SessionKey {

    /**
     * RelayMessage returns a Long, unique per message within one JVM.
     */
    Object getSequenceKey();

    Object getInitiatorKey();
}
