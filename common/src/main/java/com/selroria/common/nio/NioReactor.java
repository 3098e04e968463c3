package com.selroria.common.nio;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * The node's one reactor: it runs the I/O of all connections and is the
 * transport for sending.
 */
public class NioReactor implements NioTransport {

    NioReactor() {
    }

    public void start() {
        throw new UnsupportedOperationException("pending C");
    }

    public void stop() {
        throw new UnsupportedOperationException("pending C");
    }

    public NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException {
        throw new UnsupportedOperationException("pending C");
    }

    public void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException {
        throw new UnsupportedOperationException("pending C");
    }
}
