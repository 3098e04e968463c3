package com.selroria.common.phone;

import com.selroria.common.nio.ab;
import com.selroria.common.nio.ae;
import com.selroria.common.nio.v;

/**
 * Accepts only PhoneMessage instances for the phone message type.
 */
class PhoneMessageFilter implements v {

   public ab C() {
      return PhoneMessage.MESSAGE_TYPE;
   }

   public boolean c(ae msg) {
      // The null check is already covered by instanceof.
      if (msg != null && msg instanceof PhoneMessage) {
         return true;
      } else {
         return false;
      }
   }
}
