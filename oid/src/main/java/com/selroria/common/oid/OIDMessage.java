package com.selroria.common.oid;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nio.SessionKey;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.IRelayableMessage;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.Encoder;
import com.selroria.common.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import ow.id.IDAddressPair;

/**
 * OID message. Binary layout:
 * <pre>
 *   signature          2 bytes      "OI"
 *   tag                1 byte
 *   session initiator  4 bytes
 *   session seqnum     2 bytes
 *   address length     2 bytes
 *   payload length     4 bytes
 *   address            UTF-8 encoded address string
 *   payload            encoded payload
 * </pre>
 */

public final class OIDMessage implements IRelayableMessage, Externalizable
{
    private static final long serialVersionUID = 6378472389566813353L;
    
    public static final MessagePolicy MESSAGE_TYPE = MessagePolicy.OID;

    /**
     * These run when the class loads, so this decoder and filter are registered only after
     * OIDMessage has been initialized.
     */
    static
    {
        NioLayer.getInstance().getDecoders().register(
            new OIDMessageCodec());
        NioLayer.getInstance().getFilters().register(
            new OIDMessageFilter());
    }

    private static final byte[] SIGNATURE = new byte[] {'O', 'I'};

    /**
     * 2 + 1 + 4 + 2 + 2 + 4 = 15 bytes precede the address and payload.
     */
    private static final byte HEADER_LENGTH = (byte) (SIGNATURE.length + 1 + // tag
        4 + // session initiator 
        2 + // session sequence number
        2 + // id/address length
        4); // payload length

    private byte[] signature;
    private byte tag;
    private IDHTPeerAddress openidOwnerAddress = null;
    private OIDSessionIdentifier sessionIdentifier = null;

    /**
     * request payload.
     */
    private OIDPayload payload;

    /**
     * Constructs a default instance.
     */
    public OIDMessage()
    {
        super();
    }

    /**
     * Constructs a message with the specified parameters.
     * 
     * @param openidOwnerAddress
     * @param tag
     * @param payload
     */
    public OIDMessage(IDHTPeerAddress openidOwnerAddress, byte tag, OIDPayload payload)
    {
        this(SIGNATURE, openidOwnerAddress, tag, payload);
    }

    /**
     * Constructs an instance containing the specified parameters.
     * 
     * @param signature
     * @param openidOwnerAddress
     * @param tag
     * @param payload
     */
    private OIDMessage(byte[] signature, IDHTPeerAddress openidOwnerAddress, byte tag, OIDPayload payload)
    {
        super();
        this.signature = signature;
        this.openidOwnerAddress = openidOwnerAddress;
        this.tag = tag;
        this.payload = payload;
    }

    /**
     * @return Returns the signature.
     */
    public byte[] getSignature()
    {
        return this.signature;
    }

    /**
     * @return Message Tag.
     */
    public byte getTag()
    {
        return this.tag;
    }

    /**
     * @return Returns the payload.
     */
    public OIDPayload getPayload()
    {
        return payload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("OIDMessage {").append(getSessionIdentifier());
        buf.append(",dest:").append(this.openidOwnerAddress);
        buf.append(",tag:").append(OIDMessageType.getTypeName(tag));
        buf.append(",payload:");
        buf.append(StringUtil.toString(this.payload, 40));
        buf.append("}");

        return buf.toString();
    }

    /**
     * Constructs a ByteBuffer for the specified OIDMessage.
     * 
     * @param oidMessage
     * 
     * @return oid message in a ByteBuffer.
     */
    public static ByteBuffer encode(OIDMessage oidMessage)
    {
        byte[] id = addressToBytes(oidMessage.openidOwnerAddress);
        byte[] payload = OIDCodec.toBytes(oidMessage.payload);

        // For example, a 30-byte address and a 200-byte payload give a 245-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + id.length + payload.length);
        // Only the first two signature bytes are written; a missing or shorter signature is
        // replaced by "OI".
        if ((oidMessage.signature == null) || (oidMessage.signature.length < SIGNATURE.length))
        {
            buf.put(SIGNATURE, 0, SIGNATURE.length);
        }
        else
        {
            buf.put(oidMessage.signature, 0, SIGNATURE.length);
        }

        buf.put(oidMessage.tag);

        // The identifier created here is stored on the message, so later encodes and
        // getSessionIdentifier return the same values.
        OIDSessionIdentifier oidSession = oidMessage.ensureSessionIdentifier();
        buf.putInt(oidSession.getInitiator().intValue());
        buf.putShort(oidSession.getSequenceNumber().shortValue());
        // The length is cast to a short, so the address must stay below 32768 bytes to be read
        // back.
        buf.putShort((short) id.length);
        buf.putInt(payload.length);
        buf.put(id);

        // not all message types have a payload.
        if (payload.length > 0)
        {
            buf.put(payload);
        }

        // Moves the position back to the signature so the buffer can be read from the start; the
        // limit already equals the capacity.
        buf.rewind();
        return buf;
    }

    /**
     * Returns an OIDMessage instance for the specified ByteBuffer.
     * 
     * @param buf
     * 
     * @return decoded oid message
     * 
     * @exception IOException
     *                is thrown if anything goes wrong
     */
    public static OIDMessage decode(ByteBuffer buf)
    {
        try
        {
            // reset returns to this mark after a full read, so a successful decode leaves the
            // buffer position unchanged. A failure leaves the position wherever reading stopped.
            buf.mark();

            byte[] sig = new byte[SIGNATURE.length];
            buf.get(sig, 0, SIGNATURE.length);
            final byte tag = buf.get();
            int session_initiator = buf.getInt();
            short session_number = buf.getShort();

            final short idlen = buf.getShort();
            final int payloadlen = buf.getInt();

            if ((idlen < 0) || (payloadlen < 0))
            {
                throw new IOException("Invalid length: address " + idlen + ", payload " + payloadlen);
            }
            // The long sum cannot overflow. A short buffer raises BufferUnderflowException, the
            // same as the earlier reads.
            if ((long) idlen + (long) payloadlen > buf.remaining())
            {
                throw new BufferUnderflowException();
            }

            byte[] idbuf = new byte[idlen];
            buf.get(idbuf);

            byte[] payload = new byte[payloadlen];
            buf.get(payload);

            buf.reset();

            IDHTPeerAddress id = null;
            OIDPayload oidpayload = null;
            try
            {
                // Any parse failure, including a malformed address string, is reported as a single
                // IOException.
                id = bytesToAddress(idbuf);
                oidpayload = OIDCodec.fromBytes(payload);
            }
            catch (Exception e)
            {
                throw new IOException("Decode error: " + OIDCodec.toString(e));
            }
            if (id == null)
            {
                throw new IOException("Null address");
            }

            if (oidpayload == null)
            {
                throw new IOException("Null payload");
            }

            // The received signature is kept as it is and is not compared with "OI".
            OIDMessage oidMessage = new OIDMessage(sig, id, tag, oidpayload);

            // A -1 in either field means no session. ensureSessionIdentifier then derives one when
            // it is needed.
            if ((session_initiator != -1) && (session_number != -1))
            {
                oidMessage.setSessionIdentifier(new OIDSessionIdentifier(session_initiator, session_number));
            }

            return oidMessage;
        }
        catch (Throwable t)
        {
            // Rethrows checked exceptions such as IOException unchanged, without declaring them.
            throw sneakyThrow(t);
        }
    }

    /**
     * Sets session identifier.
     * 
     * @param sessionIdentifer
     */
    public void setSessionIdentifier(OIDSessionIdentifier sessionIdentifer)
    {
        this.sessionIdentifier = sessionIdentifer;
    }

    /**
     * @return Returns this message encoded into a buffer.
     */
    public ByteBuffer toBuffer()
    {
        return OIDMessage.encode(this);
    }

    /**
     * @return Returns session identifier.
     */
    public OIDSessionIdentifier getSessionIdentifier()
    {
        return ensureSessionIdentifier();
    }

    /**
     * @return Returns non-null session identifer.
     */
    private OIDSessionIdentifier ensureSessionIdentifier()
    {
        // Needs a non-null owner address when no identifier is set; the initiator is the hash code
        // of the owner's ID.
        if (this.sessionIdentifier == null)
        {
            this.sessionIdentifier = new OIDSessionIdentifier(this.openidOwnerAddress.getID().hashCode());
        }

        return this.sessionIdentifier;
    }

    /**
     * @return Returns the OID channel type.
     */
    public MessagePolicy getType()
    {
        return MESSAGE_TYPE;
    }

    /**
     * Returns the message tag.
     * 
     * @return byte Message tag.
     */
    public byte getTagValue()
    {
        return getTag();
    }

    public IDHTPeerAddress getOpenidOwnerAddress()
    {
        return openidOwnerAddress;
    }

    /**
     * @return False always.
     */
    public boolean isRelayable()
    {
        return false;
    }

    /**
     * Returns a string representation of the specified address.
     * 
     * @param address
     * 
     * @return String representation of the specified address.
     */
    private static String addressToString(IDHTAddress address)
    {
        // The format is "<id>:/<network address>". A null address becomes the literal "null",
        // which bytesToAddress maps back to null.
        if (address == null)
        {
            return "null";
        }

        return String.valueOf(address.getID().toIdString()) + ":/" + ow.a.a.a(address.getNetworkAddress());
    }

    /**
     * UTF-8 serialized bytes of the specified address.
     * 
     * @param address
     * 
     * @return UTF8 serialized bytes of the specified address.
     */
    private static byte[] addressToBytes(IDHTAddress address)
    {
        return Encoder.stringToBytes(addressToString(address), "UTF-8", true);
    }

    /**
     * Decodes an address from a UTF-8 string.
     * 
     * @param idbytes
     * 
     * @return IDHTPeerAddress
     */
    private static IDHTPeerAddress bytesToAddress(byte[] idbytes)
    {
        String idstr = Encoder.bytesToString(idbytes, "UTF-8", true);

        if ("null".equals(idstr))
        {
            return null;
        }

        return stringToAddress(idstr);
    }

    /**
     * Returns an instance of IDHTPeerAddress for the specified string
     * representation.
     * 
     * @param address
     * 
     * @return IDHTPeerAddress
     */
    private static IDHTPeerAddress stringToAddress(String address)
    {
        // Splits at the first ":/"; a string without it makes substring throw.
        int index = address.indexOf(":/");
        String id = address.substring(0, index);
        String ip = address.substring(index + 2);

        return new IDAddressPair(UnifiedID.parse(id), ow.a.a.g(ip));
    }

    /**
     * Reads fields in the same order writeExternal writes them: signature, tag, address string,
     * initiator, sequence number, payload XML.
     */
    public void readExternal(ObjectInput in)
    {
        try
        {
            signature = new byte[SIGNATURE.length];
            if (in.read(signature) < 0)
            {
                throw new IOException("Unexpected EOF");
            }

            tag = in.readByte();
            //idbytes
            String idstr = (String) in.readObject();
            // Unlike decode, a "null" address is accepted here and left null.
            openidOwnerAddress = "null".equals(idstr) ? null : stringToAddress(idstr);
            //session initiator
            int session_initiator = in.readInt();
            //session number
            short session_number = in.readShort();

            if ((session_initiator != -1) && (session_number != -1))
            {
                this.sessionIdentifier = new OIDSessionIdentifier(session_initiator, session_number);
            }
            payload = OIDCodec.fromXml((String) in.readObject());
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }

    }

    public void writeExternal(ObjectOutput out)
    {
        try
        {
            // signature
            if ((signature == null) || (signature.length < SIGNATURE.length))
            {
                out.write(SIGNATURE);
            }
            else
            {
                out.write(signature, 0, SIGNATURE.length);
            }
    
            //tag
            out.writeByte(tag);
            //idbytes
            out.writeObject(addressToString(this.openidOwnerAddress));
            // A session identifier is always written, created from the owner ID if none is set.
            OIDSessionIdentifier oidSession = getSessionIdentifier();
            //session initiator
            out.writeInt(oidSession.getInitiator().intValue());
            //session number
            out.writeShort(oidSession.getSequenceNumber().shortValue());
            out.writeObject(OIDCodec.toXml(payload));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }

    }

    public SessionKey getSessionKey()
    {
        return getSessionIdentifier();
    }

    public IRelayNetworkAddress getRelayDestination()
    {
        return getOpenidOwnerAddress();
    }

    /**
     * The unchecked cast lets any Throwable leave without a throws clause. The return type only
     * exists so call sites can write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
