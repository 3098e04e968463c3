package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.ReplyListener;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * The transport of a relayed node's connection to its supernode: the node's
 * own sender, which keeps one connection per remote address open, so the
 * supernode relays to the node over the connection the node registered on.
 */
public class RelayTransport implements NioTransport {

    /**
     * Blocks for the reply up to timeout ms. It goes through the shared sender, which keeps one
     * connection per remote address, so it reuses the connection the node registered on.
     */
    public NioMessage sendAndReceive(SocketAddress to, NioMessage request, int timeout) throws IOException {
        return NioService.getInstance().getSender().sendAndReceive(to, request, timeout);
    }

    /**
     * The reply or the failure is reported to the listener instead of being returned.
     */
    public void send(SocketAddress to, NioMessage message, ReplyListener listener, int timeout) throws IOException {
        NioService.getInstance().getSender().send(to, message, listener, timeout);
    }
}
