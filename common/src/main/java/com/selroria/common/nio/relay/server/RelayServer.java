package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.relay.IRelayNetworkAddress;

/**
 * A supernode's answer to relay requests: accepts a node into its
 * registry or refuses it with other supernodes.
 */
public class RelayServer implements MessageProcessor {
    private final IRelayNetworkAddress localAddress;

    private final RelayAddressRegistry registry;

    private RelayHostListSource listener;

    public RelayServer(IRelayNetworkAddress localAddress, RelayAddressRegistry registry) {
        this.localAddress = localAddress;
        this.registry = registry;
    }

    /**
     * @param listener names the alternatives offered with a refusal
     */
    public void setListener(RelayHostListSource listener) {
        this.listener = listener;
    }

    public MessagePolicy getType() {
        return MessagePolicy.RELAY;
    }

    public NioMessage process(NioMessage message) {
        throw new UnsupportedOperationException("pending G");
    }

    public NioMessage handleError(Exception e, NioMessage message) {
        throw new UnsupportedOperationException("pending G");
    }
}
