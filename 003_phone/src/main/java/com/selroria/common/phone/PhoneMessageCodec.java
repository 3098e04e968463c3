package com.selroria.common.phone;

import com.selroria.common.nio.ab;
import com.selroria.common.nio.o;

import java.nio.ByteBuffer;

/**
 * Turns received buffers into PhoneMessage instances for the codec registry.
 */
class PhoneMessageCodec implements o {

   public ab C() {
      return PhoneMessage.MESSAGE_TYPE;
   }

   /**
    * Malformed data throws IllegalArgumentException from PhoneMessage.decode.
    */
   public PhoneMessage decode(ByteBuffer buff) {
      return PhoneMessage.decode(buff);
   }

   public Object b(ByteBuffer buff) {
      return decode(buff);
   }
}
