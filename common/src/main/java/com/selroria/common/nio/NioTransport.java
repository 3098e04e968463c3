package com.selroria.common.nio;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Sends messages to a remote node.
 */
public interface NioTransport {

    /**
     * Sends a request and waits up to timeout ms for its reply.
     */
    NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException;

    /**
     * Sends a message; the reply, if a listener is given, goes to the listener.
     */
    void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException;
}
