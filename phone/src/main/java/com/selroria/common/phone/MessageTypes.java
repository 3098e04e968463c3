package com.selroria.common.phone;

/**
 * Defines different type (tags) of message types that Selroria nodes can exchange with one
 * another.
 */
public class MessageTypes {

   public static final byte ACK = 0;
   public static final byte NACK = 1;
   
   public static final byte BASE_SEEKING = 2;
   public static final byte BASE_FOUND = 3;
   
   // 4 (BASE_NOTFOUND) only has a name, no constant.
   public static final byte UBIETY_UPDATE = 5;

   public static final byte CUBE_QUERY = 6;
   public static final byte CUBE_REPLY = 7;
   
   public static final byte SECURE_MSG_SEND = 8; // message from source/sender to receiver/sink
   public static final byte SECURE_MSG_POLL = 9; // request from receiver/sink to source/sender
   public static final byte SECURE_MSG_POLL_REPLY = 10;
   public static final byte SECURE_MSG_FETCH = 11;
   public static final byte SECURE_MSG_FETCH_REPLY = 12;

   /**
    * Indexed by tag value, so the order must follow the constants above.
    */
   private static final String[] names = {
            "ACK",
            "NACK",
            "BASE_SEEKING",
            "BASE_FOUND",
            "BASE_NOTFOUND",
            "UBIETY_UPDATE",
            "CUBE_QUERY",
            "CUBE_REPLY",
            "SECURE_MSG_SEND",
            "SECURE_MSG_POLL",
            "SECURE_MSG_POLL_REPLY",
            "SECURE_MSG_FETCH",
            "SECURE_MSG_FETCH_REPLY"
   };
   
   /**
    * Returns the name of the message type for the given tag byte.
    * 
    * @param tag Tag byte.
    * @return the name of the message type for the given tag byte.
    */
   public static String name(byte tag) {
      // Negative or unlisted tags get "UNKNOWN-n" instead of throwing.
      if(tag >= 0 && tag < names.length && names[tag] != null) {
         return names[tag];
      } else {
         return new StringBuilder()
            .append("UNKNOWN-")
            .append(tag)
            .toString();
      }
   }
}
