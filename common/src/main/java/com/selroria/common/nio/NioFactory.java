package com.selroria.common.nio;

import java.net.InetAddress;

/**
 * Process-wide source of the node's reactor, its listening connections and
 * the registry of signature validators.
 */
public final class NioFactory {
    private static final NioFactory INSTANCE = new NioFactory();

    /**
     * The one reactor every caller shares; NioService's sender and ByteMessageBuffer both use it.
     */
    private final NioReactor reactor = new NioReactor();

    private final PolicyRegistry<SignatureValidator> validators = new PolicyRegistry<SignatureValidator>(SignatureValidator::getPolicy);

    private NioFactory() {
    }

    public static NioFactory getInstance() {
        return INSTANCE;
    }

    public NioReactor getReactor() {
        return this.reactor;
    }

    /**
     * @return a listener on the given address and port; it listens once started
     */
    public NioConnection createConnection(InetAddress address, int port) {
        // Each call makes a new, unbound listener that nothing here keeps track of.
        return new NioConnection(address, port);
    }

    public PolicyRegistry<SignatureValidator> getValidatorRegistry() {
        return this.validators;
    }
}
