package com.selroria.common.nio;

import java.net.InetAddress;

/**
 * A TCP listener on one address and port; received messages of its
 * processor's policy go to that processor.
 */
public class NioConnection {
    private final InetAddress address;

    private final int port;

    private MessageProcessor processor;

    NioConnection(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public void setProcessor(MessageProcessor processor) {
        this.processor = processor;
    }

    public void start() {
        throw new UnsupportedOperationException("pending C");
    }

    public void stop() {
        throw new UnsupportedOperationException("pending C");
    }
}
