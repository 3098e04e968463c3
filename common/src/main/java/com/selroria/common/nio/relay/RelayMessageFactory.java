package com.selroria.common.nio.relay;

import com.selroria.common.nio.NioMessage;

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
        // No supernode yet. The node's sz() becomes the session initiator.
        return new RelayMessage(RelayMessage.REQUEST, node, null, null, null);
    }

    /**
     * @return the supernode's acceptance of a relay request
     */
    public static RelayMessage createAccepted(IRelayNetworkAddress supernode) {
        // The supernode is both source and accepted supernode. RelayClient checks only the tag.
        return new RelayMessage(RelayMessage.ACCEPTED, supernode, supernode, null, null);
    }

    /**
     * @param alternatives "host:port" of other supernodes, or null
     * @return the supernode's refusal of a relay request
     */
    public static RelayMessage createRefused(IRelayNetworkAddress supernode, String errorMessage, String[] alternatives) {
        // The refusing supernode is the source, and the supernode field stays null.
        return new RelayMessage(RelayMessage.REFUSED, supernode, null, errorMessage, alternatives);
    }

    /**
     * @return a message the supernode relays to one of its nodes, signed with
     *         the supernode's protocol signature
     */
    public static RelayMessage createRelayed(IRelayNetworkAddress supernode, NioMessage message, byte[] signature) {
        final RelayMessage relayed = new RelayMessage(supernode, message);
        // ClientRelaySender compares this signature byte for byte with the node's own.
        relayed.setPayload(signature);
        return relayed;
    }
}
