package com.selroria.common.phone;

import com.selroria.common.nio.SessionKey;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Used to identify a sequence of messages that belong to the same logical session.
 */
public class PhoneSessionIdentifier implements SessionKey, Externalizable {

   private static final long serialVersionUID = 6311109629953960406L;

   private static final byte MIN_SEQUENCE = 1;
   
   private static final byte MAX_SEQUENCE = 126;
   
   /**
    * Shared counter for all instances; nextSequenceNumber takes it under the class lock.
    */
   private static byte nextSequence = MIN_SEQUENCE;

   private PhoneBaseAddress baseAddress;
   
   private byte initiator;
   
   /**
    * The no-arg constructor exists for Externalizable and starts with the uninitialised -1 values.
    */
   private byte sequenceNumber; // -1 when uninitialised

   public PhoneSessionIdentifier() {
      this.baseAddress = PhoneBaseAddress.EMPTY;
      this.initiator = -1;
      this.sequenceNumber = -1;
   }
   
   /**
    * Generates a session identifier taking next available sequence number.
    * 
    * @param baseAddress The base address.
    * @param initiator Initiator of the session by its initiator ID.
    */
   public PhoneSessionIdentifier(PhoneBaseAddress baseAddress, byte initiator) {
      this.baseAddress = baseAddress;
      this.initiator = initiator;
      this.sequenceNumber = nextSequenceNumber();
   }
   
   /**
    * Constructor.
    * 
    * @param baseAddress The endpoint's base address.
    * @param initiator Initiator of the session by its initiator ID.
    * @param sequenceNumber Sequence number of the session as assigned by its initiator
    *                       (must be unique among all other sessions that have the same initiator.
    *                        i.e. those having same a initiator ID)
    */
   public PhoneSessionIdentifier(PhoneBaseAddress baseAddress, byte initiator, byte sequenceNumber) {
      this.baseAddress = baseAddress;
      this.initiator = initiator;
      this.sequenceNumber = sequenceNumber;
   }

   /**
    * Returns the address of the endpoint's base.
    * @return the address of the endpoint's base.
    */
   public PhoneBaseAddress getBaseAddress() {
      return this.baseAddress;
   }

   /**
    * Returns the ID of the session initiator.
    * @return the ID of the session initiator.
    */
   public Byte getInitiator() {
      return Byte.valueOf(this.initiator);
   }
   
   /**
    * Returns the sequence number of the session assigned by its initiator.
    * @return the sequence number of the session assigned by its initiator.
    */
   public Byte getSequenceNumber() {
      return Byte.valueOf(this.sequenceNumber);
   }

   /**
    * Cycles 1 to 126 and back to 1, so values never reach -1 or 127.
    */
   private static synchronized byte nextSequenceNumber() {
      byte next = nextSequence++;
      if (nextSequence > MAX_SEQUENCE) {
         nextSequence = MIN_SEQUENCE;
      }
      return next;
   }

   public boolean equals(Object obj) {
      if (obj instanceof PhoneSessionIdentifier) {
         PhoneSessionIdentifier sessionId = (PhoneSessionIdentifier) obj;
         // Uses baseAddress.equals, so a null base address throws here.
         if (this.baseAddress.equals(sessionId.baseAddress) && 
               this.sequenceNumber == sessionId.sequenceNumber &&
               this.initiator == sessionId.initiator) {
            return true;
         }

         return false;
      }

      return false;
   }

   public int hashCode() {
      // Uses the same three fields as equals.
      return this.baseAddress.hashCode() + new Byte(this.sequenceNumber).hashCode() * 7 +
            new Byte(this.initiator).hashCode() * 13;
   }

   public String toString() {
      return new StringBuilder()
            .append("phoneSession{")
            .append(this.baseAddress)
            .append(",").append(this.sequenceNumber)
            .append(",").append(this.initiator)
            .append("}")
            .toString();
   }
   
   /**
    * A missing or unparsable address becomes EMPTY rather than null.
    */
   public void readExternal(ObjectInput in) {
      try {
         this.baseAddress = PhoneBaseAddress.fromBytes((byte[]) in.readObject());
         this.initiator = in.readByte();
         this.sequenceNumber = in.readByte();
      } catch (Throwable exc) {
         // Rethrows checked I/O and class errors unchanged, since this signature declares no
         // exceptions.
         throw PhoneSessionIdentifier.<RuntimeException>sneakyThrow(exc);
      }
   }

   public void writeExternal(ObjectOutput out) {
      try {
         // Writes the address as its byte form, so EMPTY and null both come back as EMPTY.
         out.writeObject(PhoneBaseAddress.toBytes(this.baseAddress));
         out.writeByte(this.initiator);
         out.writeByte(this.sequenceNumber);
      } catch (Throwable exc) {
         throw PhoneSessionIdentifier.<RuntimeException>sneakyThrow(exc);
      }
   }
   
   public Object getSequenceKey() {
      return getSequenceNumber();
   }

   public Object getInitiatorKey() {
      return getInitiator();
   }

   // Rethrows any throwable without having to declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so any throwable escapes unwrapped; the return
      // type only lets callers write "throw".
      throw (T) thrown;
   }
}
