package com.selroria.common.nio;

/**
 * The process-wide registries of message decoders and filters, keyed by
 * message policy. Message classes register theirs when they load.
 */
public final class NioLayer {
    private static final NioLayer INSTANCE = new NioLayer();

    /**
     * Both registries key each entry by its own getType, so an entry is found under the policy it
     * reports.
     */
    private final PolicyRegistry<MessageDecoder> decoders = new PolicyRegistry<MessageDecoder>(MessageDecoder::getType);

    private final PolicyRegistry<MessageFilter> filters = new PolicyRegistry<MessageFilter>(MessageFilter::getType);

    private NioLayer() {
    }

    public static NioLayer getInstance() {
        return INSTANCE;
    }

    public PolicyRegistry<MessageDecoder> getDecoders() {
        return this.decoders;
    }

    public PolicyRegistry<MessageFilter> getFilters() {
        return this.filters;
    }
}
