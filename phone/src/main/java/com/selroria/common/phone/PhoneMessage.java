package com.selroria.common.phone;

import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nio.SessionKey;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nio.relay.IRelayableMessage;
import com.selroria.common.util.RandomUtil;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * An extensible generic message type.
 * First 2 bytes are a signature to let decoder (or user) discriminate
 * messages from noise.
 * 
 * Message format:
 * byte[]               2 (signature)
 * byte                 1 (tag)
 * byte                 1 (session ID's initiator)
 * byte                 1 (session ID's sequence number)
 * byte                 1 (length of the base address)
 * int                  4 (payload byte count)
 * byte[]               (base address, length from the base address byte count)
 * byte[] (optional)    (payload, length from the payload byte count)
 */
public final class PhoneMessage implements IRelayableMessage {

   private static final long serialVersionUID = -6106308208442165534L;

   private final static Logger logger = Logger.getLogger(PhoneMessage.class);
   
   /**
    * Key that ties this message to its codec, filter and handlers.
    */
   public final static MessagePolicy MESSAGE_TYPE = MessagePolicy.PHONE;
   
   // Register the codec and the filter for this message.
   static {
      // Registering in a static block means the codec and filter exist only once this class has
      // loaded.
      NioLayer.getInstance().getDecoders().register(new PhoneMessageCodec());
      NioLayer.getInstance().getFilters().register(new PhoneMessageFilter());
   }
   
   private static final byte[] SIGNATURE = new byte[] {'G', 'P'};

   // Signature (2) + tag (1) + session ID's initiator field (1) + session ID's sequence 
   // (1) + length of base address  (1) + length of payload (4).
   private static final byte HEADER_SIZE = (byte)
                                        (SIGNATURE.length + 1 + 1 + 1 + 1 + 4);

   /**
    * -1 in the wire header marks a session id never assigned by a sender; decode rejects such
    * messages.
    */
   private static final byte UNINITIALISED_SEQUENCE = -1;
   private static final byte UNINITIALISED_INITIATOR = -1;

   private final byte[] signature;
   private final byte tag;
   private byte[] payload;

   private PhoneSessionIdentifier sessionIdentifier = null;
   private PhoneBaseAddress baseAddress = PhoneBaseAddress.EMPTY;

   /**
    * Constructor.
    * 
    * @param tag Tag of the message.
    */
   public PhoneMessage(byte tag) {
      this(tag, null);
   }
   
   /**
    * Constructor.
    * 
    * @param tag Tag of the message.
    * @param payload Payload of the message.
    */
   public PhoneMessage(byte tag, byte[] payload) {
      this(SIGNATURE, tag, payload);
   }

   /**
    * Constructor.
    * 
    * @param signature Signature of the message.
    * @param tag Tag of the message.
    * @param payload Payload of the message.
    */
   private PhoneMessage(byte[] signature, byte tag, byte[] payload) {
      super();
      this.signature = signature;
      this.tag = tag;
      this.payload = payload;
   }

   /**
    * Returns the signature of the message.
    * @return the signature of the message.
    */
   public byte[] getSignature() {
      return this.signature;
   }

   /**
    * Returns the tag of the message.
    * @return the tag of the message.
    */
   public byte getTag() {
      return this.tag;
   }

   /**
    * Returns the payload of the message.
    * @return the payload of the message.
    */
   public byte[] getPayload() {
      return this.payload;
   }

   /**
    * Sets the payload of the message.
    * @param payload Payload.
    */
   public void setPayload(byte[] payload) {
      this.payload = payload;
   }

   @Override
   public String toString() {
      StringBuffer buff = new StringBuffer();
      buff.append("PhoneMessage {").append(this.sessionIdentifier);
      buff.append(",").append(MessageTypes.name(this.tag));
      if (this.payload != null) {
         buff.append(",payload: ").append(this.payload.length).append(" bytes");
      }
      buff.append("}");
      return buff.toString();
   }

   /**
    * Encodes the message object to a byte stream.
    * 
    * @param message The message to encode.
    * @return a byte stream representing the message.
    */
   public static ByteBuffer encode(PhoneMessage message) {

      // Encoding assigns a session id if none is set, which takes the next shared sequence number.
      PhoneSessionIdentifier sessionId = message.getOrCreateSessionIdentifier();
      
      // The address length is written as one byte and read unsigned, so an encoded address
      // longer than 255 bytes would wrap.
      byte[] baseAddress = PhoneBaseAddress.toBytes(sessionId.getBaseAddress());
      
      int payloadSize = message.payload == null ? 0 : message.payload.length;
      
      // For example, a 20-byte address and a 5-byte payload give 10 + 20 + 5 = 35 bytes.
      ByteBuffer buff = ByteBuffer.allocate(
            HEADER_SIZE + baseAddress.length + payloadSize);

      if (message.signature != null) {
         // Copies only the first two bytes of a custom signature; a shorter array throws.
         buff.put(message.signature, 0, SIGNATURE.length);
      } else {
         buff.put(SIGNATURE, 0, SIGNATURE.length);
      }
      buff.put(message.tag);
      
      buff.put(sessionId.getInitiator().byteValue());
      
      buff.put(sessionId.getSequenceNumber().byteValue());
      
      buff.put((byte) baseAddress.length);
      
      buff.putInt(payloadSize);
      
      buff.put(baseAddress);
      
      if (message.payload != null) {
         buff.put(message.payload);
      }
      
      // Rewinds so the caller reads from position 0 up to the limit, which equals the capacity.
      buff.rewind();
      
      return buff;
   }

   /**
    * Decodes a message from a byte stream.
    * @param buff Byte stream representing the message.
    * @return an PhoneMessage object.
    */
   public static PhoneMessage decode(ByteBuffer buff) {
      // Checks capacity, not remaining bytes; a short read further on throws and is wrapped below.
      if (buff.capacity() < HEADER_SIZE) {
         throw new IllegalArgumentException("Data too short.");
      }
      
      // Mark and the reset in finally restore the buffer position, so the caller sees the buffer
      // as it was whether decode succeeds or fails.
      buff.mark();
      try {
         byte signature[] = new byte[SIGNATURE.length];
         buff.get(signature, 0, SIGNATURE.length);
         
         byte tag = buff.get();
         
         byte initiator = buff.get();
         
         byte sequence = buff.get();
         
         int baseAddressLength = buff.get() & 0xFF;
         
         int payloadLength = buff.getInt();
         
         
         // A length of 0 or less leaves this null, which fromBytes turns into EMPTY.
         byte[] baseAddressData = null;
         if (baseAddressLength > 0) {
            baseAddressData = new byte[baseAddressLength];
            buff.get(baseAddressData, 0, baseAddressLength);
         }
         
         byte[] payload = null;
         if (payloadLength > 0) {
            // Guards against a payload length in the header larger than the bytes that actually
            // follow.
            if (payloadLength > buff.remaining()) {
               throw new IllegalArgumentException("Payload length exceeds available data.");
            }
            payload = new byte[payloadLength];
            buff.get(payload, 0, payloadLength);
         }
         
         PhoneMessage message = new PhoneMessage(signature, tag, payload);
         if (sequence == UNINITIALISED_SEQUENCE) {
            if (logger.isDebugEnabled()) {
               logger.debug("FIXME: send a message with uninitialised session id: " + message);
            }
            throw new IllegalArgumentException(
                  "Received a message with uninitialised session id" + message);
         }
         
         // A peer with no initiator id gets a random one from 0 to 126, never -1.
         if (initiator == UNINITIALISED_INITIATOR) {
            initiator = (byte) RandomUtil.RANDOM.nextInt(127);
         }
         
         PhoneBaseAddress baseAddress = PhoneBaseAddress.fromBytes(baseAddressData);
         
         message.setSessionIdentifier(
               new PhoneSessionIdentifier(baseAddress, initiator, sequence));
         return message;
      } catch (Exception e) {
         // Every failure, including the checks above, reaches the caller as
         // IllegalArgumentException.
         throw new IllegalArgumentException(e);
      } finally {
         buff.reset();
      }
   }

   /**
    * Sets the sessionID on the message.
    * 
    * @param sessId ID of the session this message belongs to.
    */
   public void setSessionIdentifier(PhoneSessionIdentifier sessId) {
      this.sessionIdentifier = sessId;
   }

   public ByteBuffer toBuffer() {
      return encode(this);
   }

   public PhoneSessionIdentifier getSessionIdentifier() {
      return getOrCreateSessionIdentifier();
   }
   
   /**
    * Lazily builds an id from the base address set so far; setBaseAddress has no effect once this
    * has run.
    */
   private PhoneSessionIdentifier getOrCreateSessionIdentifier() {
      if (this.sessionIdentifier == null) {
         this.sessionIdentifier = new PhoneSessionIdentifier(
               this.baseAddress, UNINITIALISED_INITIATOR);
      }
      return this.sessionIdentifier;
   }
   
   public MessagePolicy getType() {
      return MESSAGE_TYPE;
   }

   public byte getTagValue() {
      return getTag();
   }

   /**
    * Sets the base address of the endpoint. Only needed if sessionID is not set.
    * @param baseAddr Address of the base.
    */
   public void setBaseAddress(PhoneBaseAddress baseAddr) {
      this.baseAddress = baseAddr;
   }
   
   public PhoneBaseAddress getBaseAddress() {
      PhoneBaseAddress addr = getOrCreateSessionIdentifier().getBaseAddress();
      // Maps the EMPTY sentinel to null for callers.
      return addr == PhoneBaseAddress.EMPTY ? null : addr;
   }
   
   public boolean isRelayable() {
      return false;
   }

   public SessionKey getSessionKey() {
      return getSessionIdentifier();
   }

   public IRelayNetworkAddress getRelayDestination() {
      return getBaseAddress();
   }
}
