package com.selroria.common.nio;

/**
 * Undoes the registration of a message handler.
 */
public interface HandlerRemover {

    /**
     * Run when the handler must no longer be found under its policy.
     */
    void run();
}
