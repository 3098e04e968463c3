/*
 * Wraps a DHT protocol message for the NIO transport. It exposes the message's endpoints as DHT
 * and relay addresses, derives a session key from the sender, and frames itself as a
 * length-prefixed serialised blob. Loading the class registers a decoder for its policy, so
 * incoming DEFAULT frames come back as messages through fromBuffer, the inverse of toBuffer.
 */
package com.selroria.common.dht.owplus;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.message.PeerSessionIdentifier;
import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.SessionKey;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.IRelayableMessage;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.Encoder;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import ow.a.h;
import ow.id.IDAddressPair;

/**
 * A DHT protocol message carried by the NIO transport under policy DEFAULT. On the wire it is
 * [size:int][the Java-serialised message].
 */
public class DHTMessage extends h implements IRelayableMessage {
    private static final long serialVersionUID = 1L;

    public static final MessagePolicy POLICY = MessagePolicy.DEFAULT;

    static {
        // Runs once when the class is initialised; no decoder for DEFAULT frames is registered
        // with the NIO layer until this class has been loaded.
        NioLayer.getInstance().getDecoders().register(new Decoder());
    }

    /**
     * Filled lazily by getSessionKey; it is not transient, so once computed it is serialised along
     * with the message.
     */
    private PeerSessionIdentifier sessionIdentifier = null;

    public DHTMessage(IDAddressPair src, IDAddressPair dst, byte tag, Serializable[] contents) {
        super(src, dst, tag, contents);
    }

    public IDHTAddress getSource() {
        return fs();
    }

    public IDHTPeerAddress getSourcePeer() {
        return fs();
    }

    public IDHTAddress getDestination() {
        return ft();
    }

    /**
     * @return the destination node, reached through its supernode if it is relayed
     */
    public IRelayNetworkAddress getRelayDestination() {
        return ft();
    }

    public MessagePolicy getType() {
        return POLICY;
    }

    public byte getTagValue() {
        return getTag();
    }

    public SessionKey getSessionKey() {
        // Computed once from the hash of the source id, so messages whose source ids are equal
        // share a key. A missing source or id gives a key built from null.
        if (this.sessionIdentifier == null) {
            final UnifiedID id = fs() == null ? null : fs().getID();
            this.sessionIdentifier = new PeerSessionIdentifier(id == null ? null : Integer.valueOf(id.hashCode()));
        }
        return this.sessionIdentifier;
    }

    public ByteBuffer toBuffer() {
        // Fills the cached session key before serialising, so the key is part of the bytes
        // written.
        getSessionKey();
        final byte[] bytes = Encoder.toBytes(this);
        final ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.length);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
        buffer.rewind();
        return buffer;
    }

    /**
     * Reads a message written by {@link #toBuffer()}; the buffer's position is left unchanged.
     */
    @SneakyThrows
    public static DHTMessage fromBuffer(ByteBuffer buffer) {
        buffer.mark();
        final int size = buffer.getInt();
        // A negative prefix, or one larger than the bytes left, is rejected before allocating: for
        // example, 100 with only 60 bytes remaining. SneakyThrows lets the checked IOException
        // escape without a throws clause.
        if (size < 0 || size > buffer.remaining()) {
            throw new IOException("Invalid message size: " + size);
        }
        final byte[] bytes = new byte[size];
        buffer.get(bytes);
        buffer.reset();
        return (DHTMessage) Encoder.fromBytes(bytes);
    }

    private static final class Decoder implements MessageDecoder {

        public MessagePolicy getType() {
            return POLICY;
        }

        public NioMessage decode(ByteBuffer buffer) {
            return fromBuffer(buffer);
        }
    }
}
