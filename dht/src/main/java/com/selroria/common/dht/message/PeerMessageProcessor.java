/*
 * Handles incoming PeerMessages for the local node and answers each one with an ACK or NACK
 * PeerMessage. process admits only PeerMessage instances. handlePeerMessage refuses a message
 * whose destination ID differs from the local ID. handleMessage accepts only content messages,
 * checks the destination again and posts the PeerMessagePayload to a message-bus queue named after
 * its schema. handleError turns a processing exception into a NACK carrying the exception's text.
 */
package com.selroria.common.dht.message;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

import ow.id.IDAddressPair;

/**
 * Processor for selroria messages.
 * 
 */
public class PeerMessageProcessor implements IActiveMessageHandler, MessageProcessor {
    private static final Logger logger = Logger.getLogger(PeerMessageProcessor.class);

    /**
     * Stays null if the bus cannot be created; handleMessage then answers content messages with an
     * internal-error NACK instead of failing.
     */
    private com.selroria.common.messagebus.MessageBus messageBus = null;

    private IDAddressPair localAddress;

    public PeerMessageProcessor(final IDAddressPair addr) {
        assert (addr != null && addr.sz() != null);
        this.localAddress = addr;
        try {
            this.messageBus = new com.selroria.common.messagebus.MessageBus();
        } catch (final JMSException e) {
            logger.error("[constructor] Unable to initialise message bus.", e);
        }
    }

    public MessagePolicy getType() {
        return PeerMessage.messageType;
    }

    public NioMessage process(final NioMessage msg) {
        if (msg == null || !(msg instanceof PeerMessage)) {
            logger.error(new StringBuilder().append("FIXME: Received message of an unsupported class: ")
                .append(msg)
                .toString());
            // Null input, or input that is not a PeerMessage, gets no reply because the method
            // returns null.
            return null;
        }

        return this.handlePeerMessage((PeerMessage) msg);
    }

    private PeerMessage handlePeerMessage(final PeerMessage msg) {
        // Check destination address: if not mine - nack back
        final IDHTAddress dst = msg.getDestinationAddress();
        // A null destination or null destination ID counts as addressed to this node, so the
        // message passes on to handleMessage.
        if (dst != null && dst.getID() != null && !this.localAddress.getID()
            .equals(dst.getID())) {
            // Send a nack back
            final String errmsg = new StringBuilder().append("Target node ID ")
                .append(dst.getID()
                    .toIdString())
                .append(" is unknown at ")
                .append(this.localAddress)
                .toString();
            return MessageFactory.createNack(this.localAddress, msg.getSourceAddress(), errmsg);
        } // end if //

        return (PeerMessage) this.handleMessage(msg);
    }

    public IActiveMessage handleMessage(final IActiveMessage msg) {
        // Only content messages are handled
        if (msg.getTag() != MessageTags.CONTENT_TAG) {
            logger.info(new StringBuilder().append("[process] Received message of an unknown type: ")
                .append(msg)
                .toString());
            // ACK and NACK messages are refused too, with text showing the numeric tag; an
            // incoming ACK gets "Unknown message type: 0".
            final String err = new StringBuilder().append("Unknown message type: ")
                .append(msg.getTag())
                .toString();
            return MessageFactory.createNack(this.localAddress, (IDHTPeerAddress) msg.getSourceKey(), err);
        }

        logger.info("[process] Invoked ");

        // Check if destination address is me
        final IDAddressPair dstAddrPair = (IDAddressPair) msg.getDestinationKey();
        boolean my_msg;
        // The destination key must be an IDAddressPair or null. This check compares sz() values
        // rather than IDs and, like the first check, treats a null destination or destination ID
        // as local.
        if (dstAddrPair != null && dstAddrPair.getID() != null && !this.localAddress.sz()
            .equals(dstAddrPair.sz())) {
            my_msg = false;
        } else {
            my_msg = true;
        }

        PeerMessage retMsg = null;

        if (my_msg) {
            final Object payload = msg.getPayload();
            assert (payload != null);
            final PeerMessagePayload contentPayload = (PeerMessagePayload) payload;
            logger.info(new StringBuilder().append("[process] Received ")
                .append(contentPayload.getSchema())
                .append(" message from ")
                .append(msg.getSourceKey())
                .toString());
            try {
                if (this.messageBus == null) {
                    // Throwing here sends a missing bus into the same catch as a failed send, so
                    // the sender gets an "Internal error." NACK.
                    throw new JMSException("The message bus could not be initialised.");
                }
                // Sends are synchronised on the bus, so sends from different threads in this
                // processor do not overlap.
                synchronized (this.messageBus) {
                    this.messageBus.send(PeerMessageProcessor.toSchemaQueue(contentPayload.getSchema()), contentPayload);
                }
                retMsg = MessageFactory.createAck(this.localAddress, (IDAddressPair) msg.getSourceKey());
            } catch (final JMSException jmsE) {
                logger.error(new StringBuilder().append("[process] Unable to send schema: ")
                    .append(contentPayload.getSchema())
                    .toString(), jmsE);
                retMsg = MessageFactory.createNack(this.localAddress, (IDAddressPair) msg.getSourceKey(),
                    "Internal error.");
            }

        } else {
            if (logger.isDebugEnabled()) logger.debug(new StringBuilder().append("FIXME: Discard message not targeting at me: ")
                .append(msg)
                .toString());
            retMsg = MessageFactory.createNack(this.localAddress, (IDAddressPair) msg.getSourceKey(),
                "Wrong destination.");
        } // end if //
        return retMsg;
    }

    /**
     * Returns null, and so sends no reply, when the failed message is not a PeerMessage or its
     * source address is not an IDAddressPair.
     */
    public NioMessage handleError(final Exception ex, final NioMessage fromMsg) {
        logger.error(new StringBuilder().append("Error processing ")
            .append(fromMsg)
            .toString(), ex);

        if (fromMsg instanceof PeerMessage) {
            final PeerMessage appMsg = (PeerMessage) fromMsg;
            final IDHTPeerAddress addr = appMsg.getSourceAddress();

            if (addr instanceof IDAddressPair) { return MessageFactory.createNack(this.localAddress,
                (IDAddressPair) addr, com.selroria.common.nio.util.LogUtil.toString(ex)); }
        } // end if //

        return null;
    }

    // -------------------------- Utilities --------------------------------- //

    private static String toSchemaQueue(final String schemaGUri) {
        if (schemaGUri != null && schemaGUri.startsWith("selroria-schema://")) { return new StringBuilder("mq_").append(schemaGUri.substring("selroria-schema://".length()))
            .toString(); }

        return schemaGUri;
    }

}
