package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.logging.NetLogger;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.RelayMessage;

import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Hands the messages a relayed node's supernode relays to it to the node's
 * processor for their policy, whose reply goes back through the supernode.
 * Only messages signed with the node's own protocol signature are taken, and
 * only while the relay connection is up; a supernode relaying with another
 * signature is reported to the handler as an unusable relay.
 */
public class ClientRelaySender extends NetLogger implements RelayClientHandler {
    private final IRelayNetworkAddress localAddress;

    private final InetSocketAddress supernodeAddress;

    private final byte[] signature;

    private final RelayConnectionStatus status;

    private RelayReadyListener handler;

    public ClientRelaySender(IRelayNetworkAddress localAddress, InetSocketAddress supernodeAddress,
            byte[] signature, RelayConnectionStatus status) {
        this.localAddress = localAddress;
        this.supernodeAddress = supernodeAddress;
        this.signature = signature;
        this.status = status;
    }

    /**
     * @param handler told of the relay registration
     */
    public void setHandler(RelayReadyListener handler) {
        this.handler = handler;
    }

    public MessagePolicy getType() {
        return RelayMessage.RELAYED_POLICY;
    }

    public NioMessage process(NioMessage message) {
        // Registered under INBOUND, so every INBOUND message reaching it must be a RelayMessage.
        final RelayMessage relayed = (RelayMessage) message;
        // Arrays.equals treats two nulls as equal, so a node without a signature accepts unsigned
        // relays.
        if (!Arrays.equals(this.signature, relayed.getPayload())) {
            logWarn("Relay from " + relayed.getSource() + " carries another protocol signature");
            if (this.handler != null) {
                this.handler.onRelayReady(this.supernodeAddress.getAddress().getHostAddress() + ":" + this.supernodeAddress.getPort());
            }
            // A null reply goes back to the supernode as an empty reply.
            return null;
        }
        // Checked after the signature, so a foreign relay is reported even while the connection is
        // down.
        if (!this.status.isConnected()) {
            logWarn("Dropped " + relayed + ": the relay connection is down");
            return null;
        }
        final NioMessage inner = relayed.getRelayed();
        // Looked up only in the NIO service, by the inner message's policy.
        final MessageProcessor processor = inner == null ? null : NioService.getInstance().getProcessor(inner.getType());
        if (processor == null) {
            logWarn("Dropped " + relayed + " for " + this.localAddress + ": nobody processes it");
            return null;
        }
        try {
            // The inner processor's reply becomes this message's reply and goes back through the
            // supernode.
            return processor.process(inner);
        } catch (Exception e) {
            return processor.handleError(e, inner);
        }
    }

    public NioMessage handleError(Exception e, NioMessage message) {
        logWarn("Dropped " + message, e);
        return null;
    }
}
