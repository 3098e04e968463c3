package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.NioTransport;
import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.IRelayableMessage;
import com.selroria.common.nio.relay.RelayMessageFactory;

import java.io.IOException;

/**
 * Relays the messages that arrive at a supernode for one of the nodes it
 * relays for: each goes, signed with the node's protocol signature, over the
 * connection that node keeps to the supernode, and the node's reply is the
 * reply. A node that cannot be reached that way is forgotten, and the message
 * is processed here as if no node were relayed for.
 */
public class ServerRelaySender extends NetLogger implements RelayServerHandler {
    /** How long a relayed node has to answer, in ms. */
    private static final int RELAY_TIMEOUT = 60 * 1000;

    private final IRelayNetworkAddress localAddress;

    /**
     * Added to every relayed message.
     */
    private final byte[] signature;

    private RelayAddressSource handler;

    public ServerRelaySender(IRelayNetworkAddress localAddress, byte[] signature) {
        this.localAddress = localAddress;
        this.signature = signature;
    }

    /**
     * @param handler gives the relay addresses offered to other nodes
     */
    public void setHandler(RelayAddressSource handler) {
        this.handler = handler;
    }

    public MessagePolicy getType() {
        // Registered for outbound traffic.
        return MessagePolicy.OUTBOUND;
    }

    /**
     * @return true for a relayable message to a node this supernode relays for
     */
    public boolean accepts(NioMessage message) {
        final IRelayNetworkAddress destination = this.destinationOf(message);
        final RelayServer server = this.server();
        // Only nodes in the relay server's registry are relayed for; any other message is not
        // accepted.
        return destination != null && server != null && server.getConnection(destination.sz()) != null;
    }

    /**
     * Expects accepts() to have returned true for the message.
     */
    public NioMessage process(NioMessage message) {
        final IRelayNetworkAddress destination = this.destinationOf(message);
        final RelayServer server = this.server();
        final NioTransport connection = server.getConnection(destination.sz());
        try {
            // Waits up to RELAY_TIMEOUT (60 s) for the node's answer, which becomes the reply to
            // the original sender.
            return connection.sendAndReceive(destination.getSocketAddress(),
                    RelayMessageFactory.createRelayed(this.localAddress, message, this.signature), RELAY_TIMEOUT);
        } catch (IOException e) {
            logWarn("Unable to relay to " + destination, e);
            // Passing the connection keeps a node that has since registered on a new connection.
            server.release(destination, connection);
            // Falls back to this supernode's own processor for the message type; with none, there
            // is no reply.
            final MessageProcessor local = NioService.getInstance().getProcessor(message.getType());
            return local == null ? null : local.process(message);
        }
    }

    /**
     * Errors are logged and nothing is answered.
     */
    public NioMessage handleError(Exception e, NioMessage message) {
        logWarn("Dropped " + message, e);
        return null;
    }

    /**
     * @return the relay destination of a relayable message that is not this
     *         supernode, else null
     */
    private IRelayNetworkAddress destinationOf(NioMessage message) {
        // Messages that are not relayable are never relayed.
        if (!(message instanceof IRelayableMessage) || !((IRelayableMessage) message).isRelayable()) {
            return null;
        }
        final IRelayNetworkAddress destination = ((IRelayableMessage) message).getRelayDestination();
        // A message addressed to this supernode itself is handled here rather than relayed;
        // identities are compared by sz().
        if (destination == null || destination.sz() == null || destination.sz().equals(this.localAddress.sz())) {
            return null;
        }
        return destination;
    }

    /**
     * @return the relay server registered with the NIO service, or null
     */
    private RelayServer server() {
        // The registered services are scanned on each call, and the first RelayServer found is
        // used.
        for (Object service : NioService.getInstance().getServices()) {
            if (service instanceof RelayServer) {
                return (RelayServer) service;
            }
        }
        return null;
    }
}
