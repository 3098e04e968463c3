package com.selroria.common.nio.relay;

/**
 * Builds relay messages.
 */
public final class RelayMessageFactory {

    private RelayMessageFactory() {
    }

    /**
     * @return a request that the receiving supernode relay for the given node
     */
    public static RelayMessage createRelayRequest(IRelayNetworkAddress node) {
        return new RelayMessage(RelayMessage.REQUEST, node, null, null, null);
    }
}
