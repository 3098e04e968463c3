package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.RelayMessage;
import com.selroria.common.nio.relay.RelayMessageFactory;

/**
 * A supernode's answer to relay requests: accepts a node into its registry,
 * bound to the connection the request came on, or, when it already relays
 * for as many nodes as it can, refuses it with other supernodes.
 */
public class RelayServer extends NetLogger implements MessageProcessor {
    /** The most nodes one supernode relays for. */
    private static final int MAX_CLIENTS = 64;

    /** Loads the relay messages' decoders with the server. */
    private static final MessagePolicy POLICY = RelayMessage.POLICY;

    /**
     * Sent as the source of every accept and refusal.
     */
    private final IRelayNetworkAddress localAddress;

    private final RelayAddressRegistry registry;

    /**
     * Optional; while it is null, refusals carry no alternatives.
     */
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
        return POLICY;
    }

    /**
     * @return the connection of the node with that identity if this supernode
     *         relays for it, else null
     */
    public NioTransport getConnection(String identity) {
        return this.registry.lookup(identity);
    }

    /**
     * Forgets the node, unless it registered again on another connection.
     */
    public void release(IRelayNetworkAddress client, NioTransport connection) {
        this.registry.unregister(client, connection);
        logInfo("No longer relaying for " + client);
    }

    /**
     * Synchronized so the capacity check and the registration happen as one step, and two new
     * nodes at the limit cannot both get in.
     */
    public synchronized NioMessage process(NioMessage message) {
        final IRelayNetworkAddress client = ((RelayMessage) message).getSource();
        // A node already registered is always accepted, even at the limit, so registering again
        // after a reconnect is never refused. With MAX_CLIENTS 64, the 65th new identity is
        // refused.
        if (this.registry.lookup(client.sz()) == null && this.registry.size() >= MAX_CLIENTS) {
            logInfo("Refused to relay for " + client);
            // The alternatives are null when no listener is set.
            return RelayMessageFactory.createRefused(this.localAddress, "Relaying for " + MAX_CLIENTS + " nodes already",
                    this.listener == null ? null : this.listener.getAddresses());
        }
        // Binds the node to the connection the request arrived on; relayed messages go back over
        // it.
        this.registry.register(client, NioService.getInstance().getRequestConnection());
        logDebug("Relaying for " + client);
        return RelayMessageFactory.createAccepted(this.localAddress);
    }

    /**
     * A failure is still answered with a refusal that carries the error text and no alternatives,
     * so the node gets a reply it can act on.
     */
    public NioMessage handleError(Exception e, NioMessage message) {
        logError("Failed to answer " + message, e);
        return RelayMessageFactory.createRefused(this.localAddress, e.toString(), null);
    }
}
