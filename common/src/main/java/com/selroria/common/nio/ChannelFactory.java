package com.selroria.common.nio;

/**
 * Opens channels: registers a processor for its policy with the NIO service.
 */
public final class ChannelFactory {

    private ChannelFactory() {
    }

    /**
     * @param processor the processor for received messages of its policy
     * @param leasedTransport not used: every channel shares the node's one transport
     * @return the channel; running it unregisters the processor
     */
    public static NioChannel create(MessageProcessor processor, boolean leasedTransport) {
        // Registered before the channel is returned, so getProcessor finds the processor as soon
        // as this call returns.
        NioService.getInstance().register(processor.getType(), processor);
        return new NioChannel(processor);
    }
}
