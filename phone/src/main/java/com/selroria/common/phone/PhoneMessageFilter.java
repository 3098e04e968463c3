/*
 * Filter registered by PhoneMessage alongside its codec; accepts returns true only for
 * PhoneMessage instances and false for null or any other message class.
 */
package com.selroria.common.phone;

import com.selroria.common.nio.MessageFilter;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioMessage;

class PhoneMessageFilter implements MessageFilter {

   public MessagePolicy getType() {
      return PhoneMessage.MESSAGE_TYPE;
   }

   public boolean accepts(NioMessage msg) {
      if (msg != null && msg instanceof PhoneMessage) {
         return true;
      } else {
         return false;
      }
   }
}
