/*
 * Builds PhoneMessage objects whose tags come from MessageTypes. Payload bodies are laid out with
 * ByteUtil, with numbers as big-endian fields of fixed width and text as UTF-8.
 */
package com.selroria.common.phone;

/**
 * Factory class to generate different type of messages.
 */
public class MessageFactory {

   public static PhoneMessage ack() {
      return new PhoneMessage(MessageTypes.ACK);
   }

   /**
    * A null errMsg leaves the payload null, which encodes as zero payload bytes, the same as
    * nack().
    */
   public static PhoneMessage nack(String errMsg) {
      return new PhoneMessage(MessageTypes.NACK, ByteUtil.encode(errMsg, "UTF-8"));
   }

   public static PhoneMessage nack() {
      return new PhoneMessage(MessageTypes.NACK, new byte[0]);
   }

   public static PhoneMessage securePollReply(int msgCount) {
      return build(MessageTypes.SECURE_MSG_POLL_REPLY, msgCount);
   }

   public static PhoneMessage secureFetchReply(
         int msgCount, int headerSize, int payloadSize, byte[] data) {
      // payloadSize is passed in the tack position, so the body reads payloadSize, msgCount and
      // headerSize as four-byte fields, followed by data.
      return build(MessageTypes.SECURE_MSG_FETCH_REPLY, payloadSize, msgCount, headerSize, data);
   }

   public static PhoneMessage cubeReply(byte[] cube) {
      return new PhoneMessage(MessageTypes.CUBE_REPLY, cube);
   }

   public static PhoneMessage baseFound(PhoneBaseAddress baseAddress) {
      // A null or EMPTY base gives a zero-length payload.
      return new PhoneMessage(MessageTypes.BASE_FOUND, PhoneBaseAddress.toBytes(baseAddress));
   }

   private static void checkNotNull(byte[] data) {
      if (data == null) {
         throw new NullPointerException("Null byte array.");
      }
   }

   /**
    * Example: tack 1 and "hi" give the payload 00 00 00 01 68 69. A null message gives only the
    * four stamp bytes.
    */
   public static PhoneMessage build(byte tag, int tack, String msg) {
      if (msg == null) {
         msg = "";
      }
      byte[] stamp = ByteUtil.toBytes(tack, 4);
      byte[] rest = ByteUtil.encode(msg, "UTF-8");

      byte[] payload = ByteUtil.concat(stamp, rest);

      return new PhoneMessage(tag, payload);
   }

   public static PhoneMessage build(byte tag, int tack, byte[] msg) {
      // Rejects null with an explicit message before concat would fail on it.
      checkNotNull(msg);

      byte[] stamp = ByteUtil.toBytes(tack, 4);
      byte[] payload = ByteUtil.concat(stamp, msg);

      return new PhoneMessage(tag, payload);
   }

   public static PhoneMessage build(byte tag, int tack, int msgCount, int headerSize, byte[] msg) {
      checkNotNull(msg);

      byte[] stamp = ByteUtil.toBytes(tack, 4);
      byte[] msgCountArray = ByteUtil.toBytes(msgCount, 4);
      byte[] headerSizeArray = ByteUtil.toBytes(headerSize, 4);

      byte[] payload = ByteUtil.concat(stamp, msgCountArray, headerSizeArray, msg);

      return new PhoneMessage(tag, payload);
   }

   public static PhoneMessage build(byte tag, byte data) {
      return new PhoneMessage(tag, new byte[] { data });
   }

   /**
    * The overload is picked by the static argument type. build(tag, 5) chooses the int form and
    * writes four bytes, so a two-byte or one-byte field needs a short or byte cast.
    */
   public static PhoneMessage build(byte tag, short data) {
      return new PhoneMessage(tag, ByteUtil.toBytes(data, 2));
   }

   public static PhoneMessage build(byte tag, int data) {
      return new PhoneMessage(tag, ByteUtil.toBytes(data, 4));
   }

   public static PhoneMessage build(byte tag, long data) {
      return new PhoneMessage(tag, ByteUtil.toBytes(data, 8));
   }
}
