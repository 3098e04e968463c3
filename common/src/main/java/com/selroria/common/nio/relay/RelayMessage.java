package com.selroria.common.nio.relay;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.SessionKey;
import com.selroria.common.util.Encoder;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

/**
 * Relay traffic between a node and a supernode: a request to relay for the
 * sender, the supernode's answer (accepted with the supernode's address, or
 * refused with alternative supernodes), or a message the supernode relays to
 * one of its nodes. Requests and answers travel under policy RELAY, relayed
 * messages under INBOUND; on the wire a relay message is its Java
 * serialisation.
 */
public class RelayMessage implements NioMessage {
    private static final long serialVersionUID = 1L;

    /**
     * Tag values. Only RELAYED changes the policy getType reports.
     */
    public static final byte ACCEPTED = 0;
    public static final byte REFUSED = 1;
    public static final byte REQUEST = 2;
    public static final byte RELAYED = 3;

    public static final MessagePolicy POLICY = MessagePolicy.RELAY;

    public static final MessagePolicy RELAYED_POLICY = MessagePolicy.INBOUND;

    static {
        // Decoders exist only once this class is loaded. A relay message arriving before then is
        // dropped for lack of a decoder.
        NioLayer.getInstance().getDecoders().register(new Decoder(POLICY));
        // Both decoders read any RelayMessage; the policy only decides where each one is
        // registered.
        NioLayer.getInstance().getDecoders().register(new Decoder(RELAYED_POLICY));
    }

    /**
     * Shared by all relay messages in this JVM; each message takes the next number, starting at 1.
     */
    private static final AtomicLong nextSequence = new AtomicLong();

    private final byte tag;
    private final IRelayNetworkAddress source;
    private final IRelayNetworkAddress supernode;
    private final String errorMessage;
    private final String[] alternatives;
    private final Session session;
    /**
     * For RELAYED, the supernode's signature, which ClientRelaySender compares with its own.
     */
    private byte[] payload;
    /**
     * Set only by the RELAYED constructor. getRelayed relies on relayedBytes being null otherwise.
     */
    private MessagePolicy relayedType;
    private byte[] relayedBytes;

    /**
     * @param tag ACCEPTED, REFUSED or REQUEST
     * @param source the sending node
     * @param supernode the accepting supernode, or null
     * @param errorMessage why the request was refused, or null
     * @param alternatives "host:port" of other supernodes, or null
     */
    public RelayMessage(byte tag, IRelayNetworkAddress source, IRelayNetworkAddress supernode,
            String errorMessage, String[] alternatives) {
        this.tag = tag;
        this.source = source;
        this.supernode = supernode;
        this.errorMessage = errorMessage;
        this.alternatives = alternatives;
        // A null source gives a session whose initiator is null.
        this.session = new Session(source == null ? null : source.sz(), nextSequence.incrementAndGet());
    }

    /**
     * A RELAYED message: the supernode source carries the message in its
     * wire form.
     */
    public RelayMessage(IRelayNetworkAddress source, NioMessage relayed) {
        // The relaying supernode is both source and supernode.
        this(RELAYED, source, source, null, null);
        final ByteBuffer buffer = relayed.toBuffer();
        this.relayedType = relayed.getType();
        // Copied into a byte array because ByteBuffer is not Serializable. The duplicate leaves
        // the relayed message's buffer position alone.
        this.relayedBytes = new byte[buffer.remaining()];
        buffer.duplicate().get(this.relayedBytes);
    }

    public byte getTag() {
        return this.tag;
    }

    public IRelayNetworkAddress getSource() {
        return this.source;
    }

    public IRelayNetworkAddress getSupernode() {
        return this.supernode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String[] getAlternatives() {
        return this.alternatives;
    }

    /**
     * The array itself, not a copy.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * @return the relayed message, read by the decoder registered for its
     *         policy; null if this is no RELAYED message or no decoder knows it
     */
    public NioMessage getRelayed() {
        final List<MessageDecoder> decoders = this.relayedBytes == null ? null : NioLayer.getInstance().getDecoders().get(this.relayedType);
        return decoders == null || decoders.isEmpty() ? null : decoders.get(0).decode(ByteBuffer.wrap(this.relayedBytes));
    }

    public MessagePolicy getType() {
        return this.tag == RELAYED ? RELAYED_POLICY : POLICY;
    }

    public byte getTagValue() {
        return this.tag;
    }

    /**
     * @return the Java-serialised message
     */
    public ByteBuffer toBuffer() {
        // Java serialisation writes every field, so source and supernode implementations must be
        // serialisable too.
        return ByteBuffer.wrap(Encoder.toBytes(this));
    }

    public SessionKey getSessionKey() {
        return this.session;
    }

    public String toString() {
        return "RelayMessage[tag=" + this.tag + ", source=" + this.source + (this.relayedType == null ? "" : ", " + this.relayedType) + "]";
    }

    /**
     * Session of a relay message: the sender's identity and a sequence number.
     */
    private static final class Session implements SessionKey, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The sender's sz() text, or null.
         */
        private final String initiator;
        private final long sequence;

        Session(String initiator, long sequence) {
            this.initiator = initiator;
            this.sequence = sequence;
        }

        public Object getSequenceKey() {
            return Long.valueOf(this.sequence);
        }

        public Object getInitiatorKey() {
            return this.initiator;
        }
    }

    /**
     * Reads relay messages of one policy from their Java serialisation.
     */
    private static final class Decoder implements MessageDecoder {
        private final MessagePolicy type;

        Decoder(MessagePolicy type) {
            this.type = type;
        }

        public MessagePolicy getType() {
            return this.type;
        }

        /**
         * SneakyThrows lets checked deserialisation errors pass undeclared. NioSocket.decode
         * catches any Exception and drops the message.
         */
        @SneakyThrows
        public NioMessage decode(ByteBuffer buffer) {
            final byte[] bytes = new byte[buffer.remaining()];
            // This consumes the buffer: its position moves to the limit.
            buffer.get(bytes);
            // Any class other than RelayMessage throws ClassCastException here.
            return (RelayMessage) Encoder.fromBytes(bytes);
        }
    }
}
