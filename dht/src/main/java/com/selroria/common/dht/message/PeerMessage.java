/*
 * Holds one peer message (a signature, a one-byte tag, source and destination addresses, a
 * Serializable payload and a session identifier) and converts it to and from a ByteBuffer. When
 * the class is initialised, its static block registers PeerMessageCodec and PeerMessageFilter with
 * the NioLayer singleton, which ties PEER-policy decoding to deserialize. serialize writes the
 * addresses, session identifier and payload with Java serialization, after a fixed-width
 * signature, the tag and a length prefix; deserialize reads that layout back in the same order.
 * The session identifier is derived lazily from the source address's ID, so reading it, printing
 * the message or serializing it can assign one.
 */
package com.selroria.common.dht.message;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nio.SessionKey;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.IRelayableMessage;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * It represents messages used by selroria framework.
 * 
 */
public final class PeerMessage implements IActiveMessage, IRelayableMessage {
    private static final long serialVersionUID = -6315022215416510182L;

    private static final Logger logger = Logger.getLogger(PeerMessage.class);

    public static final MessagePolicy messageType = MessagePolicy.PEER;

    static {
        // Runs once, at class initialisation, so the codec and filter get registered only after
        // some code first uses PeerMessage.
        NioLayer.getInstance().getDecoders().register(new PeerMessageCodec());
        NioLayer.getInstance().getFilters()
            .register(new PeerMessageFilter());
    }

    /**
     * Null for messages built through the public constructors; deserialize fills it with the
     * signature-width bytes read from the buffer.
     */
    private byte[] signature;
    private byte tag;
    private IDHTPeerAddress src;
    private IDHTPeerAddress dest;
    private Serializable payload;

    /**
     * Stays null until getSessionIdentifier derives one or setSessionIdentifier assigns one.
     */
    private PeerSessionIdentifier sessionIdentifier = null;

    public PeerMessage(final IDHTPeerAddress src, final IDHTPeerAddress dst, final byte tag,
        final Serializable payload) {
        this(null, src, dst, tag, payload);
    }

    public PeerMessage(final IDHTPeerAddress src, final IDHTPeerAddress dst, final byte tag) {
        this(null, src, dst, tag, null);
    }

    private PeerMessage(final byte[] signature, final IDHTPeerAddress srcAddrPair,
        final IDHTPeerAddress dstAddrPair, final byte tag, final Serializable payload) {
        this.signature = signature;
        this.src = srcAddrPair;
        this.dest = dstAddrPair;
        this.tag = tag;
        this.payload = payload;
    }

    public IDHTPeerAddress getSourceAddress() {
        return this.src;
    }

    public IDHTPeerAddress getDestinationAddress() {
        return this.dest;
    }

    public boolean isRelayable() {
        return true;
    }

    public byte[] replaceSignature(final byte[] signature) {
        final byte[] prev = this.signature;
        this.signature = signature;
        return prev;
    }

    public byte[] getSignature() {
        return this.signature;
    }

    public byte getTag() {
        return this.tag;
    }

    public Serializable getPayload() {
        return this.payload;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Calling getSessionIdentifier here can create and store a session identifier as a side
        // effect of printing the message.
        sb.append("PeerMessage {")
            .append(this.getSessionIdentifier());
        sb.append(",src:")
            .append(this.src);
        sb.append(",dst:")
            .append(this.dest);
        sb.append(",tag:");
        sb.append(MessageTags.tagName(this.tag));
        if (this.payload != null) {
            sb.append(",payload:")
                .append(this.payload.getClass()
                    .getSimpleName());
        }
        sb.append("}");
        return sb.toString();
    }

    @SneakyThrows
    public static ByteBuffer serialize(final PeerMessage msg) {
        // Assuming both src and dst addresses are serializable.

        /*
         * Serialize addresses, session identifier and payload.
         * msgBuff: [signature:bytes][tag:byte][size:int][msg:bytes]
         */

        // Serialize payload and addresses
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = null;
        try {
            objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(msg.src);
            objOut.writeObject(msg.dest);
            // The getter is used rather than the field so that a lazily derived identifier gets
            // written; deserialize must read these four objects in exactly this order.
            objOut.writeObject(msg.getSessionIdentifier());
            objOut.writeObject(msg.payload);
            objOut.flush();
        } catch (final IOException ex) {
            logger.fatal("FIXME: Serialization failed.", ex);
            throw ex;
        } finally {
            try {
                if (objOut != null) objOut.close();
            } catch (final IOException e) {
                // no obligation to log this error
            }
        }

        final byte msgBytes[] = byteOut.toByteArray();

        // build message buffer
        final int sigSize = ow.a.g.yC();
        // With a signature width S and a 300-byte body, the buffer holds S + 1 (tag) + 4 (length
        // int) + 300 bytes, and every slot is written below.
        final int totalSize = sigSize + 1 + 4 + msgBytes.length;
        final ByteBuffer msgBuff = ByteBuffer.allocate(totalSize);
        // Only the first sigSize bytes are copied, so a stored signature needs at least that many;
        // when no signature is set, sigSize zero bytes are written in its place.
        if (msg.signature != null) {
            // Copy only the first <sigSize> bytes
            msgBuff.put(msg.signature, 0, sigSize);
        } else {
            msgBuff.put(new byte[sigSize]);
        }
        msgBuff.put(msg.tag);
        msgBuff.putInt(msgBytes.length);
        msgBuff.put(msgBytes);
        // The buffer is filled exactly to capacity, so setting the position back to 0 is enough to
        // make it readable from the start.
        msgBuff.rewind();

        return msgBuff;
    }

    @SneakyThrows
    public static PeerMessage deserialize(final ByteBuffer msgBuff) {
        /*
         * Deserialize addresses, session identifier and payload. msgBuff:
         * [signature:bytes][tag:byte][size:int][msg:bytes]
         */
        msgBuff.mark();
        // No length is sent for the signature, so writer and reader both depend on the same width
        // from ow.a.g.yC().
        final int sigSize = ow.a.g.yC();
        final byte sig[] = new byte[sigSize];
        msgBuff.get(sig, 0, sigSize);
        final byte tag = msgBuff.get();
        final int size = msgBuff.getInt();
        // A negative length prefix, or one longer than the bytes left, is rejected before the
        // array is allocated; the IOException escapes through SneakyThrows.
        if (size < 0 || size > msgBuff.remaining()) {
            throw new IOException("Invalid message size: " + size);
        }
        final byte msgBytes[] = new byte[size];
        msgBuff.get(msgBytes);
        // Going back to the mark leaves the caller's buffer position where it was on entry, even
        // though the whole message has been read.
        msgBuff.reset();
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(msgBytes);
        ObjectInputStream objIn = null;
        IDHTPeerAddress src = null;
        IDHTPeerAddress dst = null;
        PeerSessionIdentifier sess = null;
        Serializable payload = null;
        try {
            // Java requires the input filter to be set before the first readObject; here it is
            // built from the body length and PeerMessagePayload.
            objIn = new ObjectInputStream(byteIn);
            // the body holds addresses, a session identifier and a payload
            objIn.setObjectInputFilter(Encoder.classFilter(msgBytes.length, PeerMessagePayload.class));
            // Read source address
            src = (IDHTPeerAddress) objIn.readObject();
            // Read destination address
            dst = (IDHTPeerAddress) objIn.readObject();
            // Read session identifier
            sess = (PeerSessionIdentifier) objIn.readObject();
            // Deserialize payload
            payload = (Serializable) objIn.readObject();
        } catch (final IOException ex) {
            logger.fatal("FIXME: An IOException thrown.", ex);
            throw ex;
        } catch (final ClassNotFoundException ex) {
            logger.fatal("FIXME: Class not found.", ex);
            throw ex;
        } finally {
            try {
                if (objIn != null) objIn.close();
            } catch (final IOException e) {
                // ignored intentionally
            }
        }

        final PeerMessage cmsg = new PeerMessage(sig, src, dst, tag, payload);
        // Setting the decoded identifier stops getSessionIdentifier from deriving a new one,
        // unless the stream carried null and a source address is present.
        cmsg.setSessionIdentifier(sess);
        return cmsg;
    }

    public MessagePolicy getType() {
        return messageType;
    }

    public byte getTagValue() {
        return this.getTag();
    }

    public ByteBuffer toBuffer() {
        return PeerMessage.serialize(this);
    }

    public PeerSessionIdentifier getSessionIdentifier() {
        // Derived at most once while the source address is non-null: the initiator is the source
        // ID's hashCode (97 when the ID is null), and the constructor takes the next shared
        // sequence number. With a null source the result stays null.
        if (this.sessionIdentifier == null && this.getSourceAddress() != null) {
            final UnifiedID id = this.getSourceAddress()
                .getID();
            this.sessionIdentifier = new PeerSessionIdentifier(Integer.valueOf(id == null ? 97 : id.hashCode()));
        }

        return this.sessionIdentifier;
    }

    public void setSessionIdentifier(final PeerSessionIdentifier sess) {
        this.sessionIdentifier = sess;
    }

    public SessionKey getSessionKey() {
        return this.getSessionIdentifier();
    }

    public IDHTAddress getSourceKey() {
        return this.getSourceAddress();
    }

    public IRelayNetworkAddress getRelayDestination() {
        return this.getDestinationAddress();
    }

    public IDHTAddress getDestinationKey() {
        return this.getDestinationAddress();
    }

}
