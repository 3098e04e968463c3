/*
 * Builds the three kinds of PeerMessage, each with a null signature: acknowledgements with no
 * payload, refusals whose reason string becomes the payload, and content messages that wrap a
 * PeerMessagePayload.
 */
package com.selroria.common.dht.message;

import com.selroria.common.dht.IDHTPeerAddress;

/**
 * Factory to create selroria framework messages.
 * 
 */
public class MessageFactory {

    public static PeerMessage createAck(final IDHTPeerAddress src, final IDHTPeerAddress dst) {
        // No payload is involved
        return new PeerMessage(src, dst, MessageTags.ACK_TAG);
    }

    public static PeerMessage createNack(final IDHTPeerAddress src, final IDHTPeerAddress dst,
        final String reason) {
        // The reason is stored as the Serializable payload, so the receiver gets it back through
        // getPayload.
        return new PeerMessage(src, dst, MessageTags.NACK_TAG, reason);
    }

    public static PeerMessage createContent(final IDHTPeerAddress src, final IDHTPeerAddress dst,
        final PeerMessagePayload payload) {
        return new PeerMessage(src, dst, MessageTags.CONTENT_TAG, payload);
    }

}
