package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.ReplyListener;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * The transport of a relayed node's connection to its supernode.
 */
public class RelayTransport implements NioTransport {

    public NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException {
        throw new UnsupportedOperationException("pending G");
    }

    public void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException {
        throw new UnsupportedOperationException("pending G");
    }
}
