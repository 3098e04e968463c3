package com.selroria.common.nio;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Asks a remote node and returns its answer.
 */
public interface Connector {

    /**
     * The timeout is in milliseconds and covers both connecting and waiting for the reply.
     */
    NioMessage request(SocketAddress to, NioMessage request, int timeout) throws IOException;
}
