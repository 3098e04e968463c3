/*
 * Decoder that PhoneMessage registers with the NIO layer; both decode methods hand the buffer to
 * PhoneMessage.decode, which throws IllegalArgumentException on short or malformed data.
 */
package com.selroria.common.phone;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;

import java.nio.ByteBuffer;

class PhoneMessageCodec implements MessageDecoder {

   public MessagePolicy getType() {
      return PhoneMessage.MESSAGE_TYPE;
   }

   public PhoneMessage decode(ByteBuffer buff) {
      return PhoneMessage.decode(buff);
   }

   public Object decodeObject(ByteBuffer buff) {
      return decode(buff);
   }
}
