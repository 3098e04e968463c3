package com.selroria.common.nio;

/**
 * A processor registered with the NIO service under its policy; running the
 * channel as a remover unregisters the processor.
 */
public class NioChannel implements HandlerRemover {
    private final MessageProcessor processor;

    private final boolean leasedTransport;

    NioChannel(MessageProcessor processor, boolean leasedTransport) {
        this.processor = processor;
        this.leasedTransport = leasedTransport;
    }

    public boolean isLeasedTransport() {
        return this.leasedTransport;
    }

    public void run() {
        NioService.getInstance().unregister(this.processor.getType(), this.processor);
    }
}
