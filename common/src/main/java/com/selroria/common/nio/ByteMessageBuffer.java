package com.selroria.common.nio;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Message buffer that asks through the node's reactor, which it starts: a
 * starting node asks before its DHT starts the reactor.
 */
public class ByteMessageBuffer implements MessageBuffer {

    public NioMessage request(SocketAddress to, NioMessage request, int timeout) throws IOException {
        // Starting only sets the reactor's running flag, so repeating it on every request is
        // harmless.
        NioFactory.getInstance().getReactor().start();
        return NioFactory.getInstance().getReactor().sendAndReceive(to, request, timeout);
    }
}
