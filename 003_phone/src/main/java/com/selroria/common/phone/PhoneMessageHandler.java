package com.selroria.common.phone;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UnknownIdentityException;
import com.selroria.common.dht.bp.a_2;
import com.selroria.common.dht.bp.b;
import com.selroria.common.dht.bp.c;
import com.selroria.common.dht.bp.a.d;
import com.selroria.common.dht.o;
import com.selroria.common.nio.a.g;
import com.selroria.common.nio.ab;
import com.selroria.common.nio.ae;
import com.selroria.common.nio.m;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nodeid.UnifiedID;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for the message handler of Phone protocol.
 */
public abstract class PhoneMessageHandler implements m {

   private final static Logger logger = Logger.getLogger(PhoneMessageHandler.class);
   
   private o dht;
   
   public PhoneMessageHandler(o dht) {
      this.dht = dht;
   }
   
   public ab C() {
      return PhoneMessage.MESSAGE_TYPE;
   }
   
   protected o getDht() {
      return this.dht;
   }
   
   protected IDHTAddress mL() {
      return this.dht.mL();
   }

   protected UnifiedID getLocalIdentity() {
      return this.mL().vw();
   }

   /**
    * Other message classes are logged and get a null reply rather than a NACK.
    */
   public ae b(ae msg) {
      if (msg != null && msg instanceof PhoneMessage) {
         return handle((PhoneMessage) msg);
      } else {
         logger.error(new StringBuilder()
            .append("FIXME: Received message of an unsupported class: ")
            .append(msg)
            .toString());
         return null;
      }
   }
   
   private PhoneMessage handle(PhoneMessage msg) {
      try {
         IRelayNetworkAddress baseAddr = msg.getBaseAddress();
         // Only a message naming another node as its base is refused; no base or a null identity
         // goes to processMessage.
         if (baseAddr != null && baseAddr.sz() != null && 
               !getLocalIdentity().toString().equals(baseAddr.sz())) {
            return MessageFactory.nack("Unknown base address.");
         } else {
            return processMessage(msg);
         }
      } catch (Exception e) {
         logger.error(new StringBuilder()
               .append("Error processing phone message: ")
               .append(msg)
               .toString(), e);
      }
      // Reached only after an exception, so callers always get a reply.
      return MessageFactory.nack("Internal Error");
   }
   
   protected abstract PhoneMessage processMessage(PhoneMessage msg);

   public ae a(Exception exc, ae request) {
      return MessageFactory.nack(g.toString(exc));
   }

   protected IDHTAddress getNodeAddress(PhoneMessage msg) {
      // The payload is the base identity as UTF-8; a null payload raises BaseSeekingException.
      String baseId = ByteUtil.decode(msg.getPayload(), "UTF-8");
      if (baseId == null || baseId.length() <= 0) {
         // Throws the checked BaseSeekingException without declaring it in the signature.
         throw PhoneMessageHandler.<RuntimeException>sneakyThrow(
               new BaseSeekingException("Null base identity."));
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Checking node address for " + baseId);
      }
      IDHTAddress refinedAddr = findNodeAddress(baseId);
      if (logger.isDebugEnabled()) {
         logger.debug("Node address for " + baseId + " is " + refinedAddr);
      }
      return refinedAddr;
   }
   
   /**
    * Finds address of a node identified by the given identity.
    * 
    * @param phoneBaseId Identity of the node that acts as the Phone base for a phone.
    */
   protected IDHTAddress findNodeAddress(String phoneBaseId) {
      IDHTAddress theNode = null;
      
      // Normalizes the identity so the DHT lookup and the error message use one form.
      String normalizedId = UnifiedID.dG(phoneBaseId).toString();
      List<c> buddies = dht.a(
            UnifiedID.dF(normalizedId), new d(phoneBaseId));
      
      if (buddies == null || buddies.size() == 0) {
         // No entries at all throws, but entries that are not a_2 make this method return null.
         throw new UnknownIdentityException(normalizedId, "Identity not found in the DHT.");
      }
      
      // Choose the most recent address of the node.
      a_2 bestNodeAddress = null;
      for (c summary : buddies) {
         if (!(summary instanceof a_2)) {
            continue;
         }
         
         a_2 nodeAddress = (a_2) summary;
         if (logger.isDebugEnabled()) {
            logger.debug("[nodeForIdentity]" + b.e(nodeAddress));
         }

         // Ties keep the first entry seen.
         if (bestNodeAddress == null || 
               summary.getTimestamp() > bestNodeAddress.getTimestamp()) {
            bestNodeAddress = nodeAddress;
         }
      }

      if (bestNodeAddress != null) {
         if (logger.isDebugEnabled()) {
            logger.debug("[nodeForIdentity] Chose " + b.e(bestNodeAddress));
         }
         theNode = bestNodeAddress.gD();
      }
      
      return theNode;
   }

   // Rethrows any throwable without having to declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
