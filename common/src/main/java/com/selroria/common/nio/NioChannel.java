package com.selroria.common.nio;

/**
 * A processor registered with the NIO service under its policy; running the
 * channel as a remover unregisters the processor.
 */
public class NioChannel implements HandlerRemover {
    private final MessageProcessor processor;

    NioChannel(MessageProcessor processor) {
        this.processor = processor;
    }

    public void run() {
        // Uses the processor's own policy, the same key that ChannelFactory registered it under.
        NioService.getInstance().unregister(this.processor.getType(), this.processor);
    }
}
