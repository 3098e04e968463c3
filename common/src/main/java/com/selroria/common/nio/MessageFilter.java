package com.selroria.common.nio;

/**
 * Decides whether a decoded message of one policy is accepted.
 */
public interface MessageFilter {

    /**
     * The key under which the filter is registered in NioLayer.
     */
    MessagePolicy getType();

    boolean accepts(NioMessage message);
}
