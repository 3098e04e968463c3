package com.selroria.common.nio.relay;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.SessionKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Relay traffic between a node and a supernode: a request to relay for the
 * sender, or the supernode's answer (accepted with the supernode's address,
 * or refused with alternative supernodes).
 */
public class RelayMessage implements NioMessage {
    private static final long serialVersionUID = 1L;

    public static final byte ACCEPTED = 0;
    public static final byte REFUSED = 1;
    public static final byte REQUEST = 2;

    private static final AtomicLong nextSequence = new AtomicLong();

    private final byte tag;
    private final IRelayNetworkAddress source;
    private final IRelayNetworkAddress supernode;
    private final String errorMessage;
    private final String[] alternatives;
    private final Session session;
    private byte[] payload;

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
        this.session = new Session(source == null ? null : source.sz(), nextSequence.incrementAndGet());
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

    public byte[] getPayload() {
        return this.payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public MessagePolicy getType() {
        return MessagePolicy.RELAY;
    }

    public byte getTagValue() {
        return this.tag;
    }

    /**
     * @return the Java-serialised message
     */
    public ByteBuffer toBuffer() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    public SessionKey getSessionKey() {
        return this.session;
    }

    /**
     * Session of a relay message: the sender's identity and a sequence number.
     */
    private static final class Session implements SessionKey, Serializable {
        private static final long serialVersionUID = 1L;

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
}
