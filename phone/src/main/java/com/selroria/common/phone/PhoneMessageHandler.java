/*
 * Base for phone-protocol processors. process passes PhoneMessage instances to handle, which
 * rejects messages naming another node's base and otherwise calls the subclass's processMessage,
 * turning any exception into a NACK. Subclasses use getNodeAddress and findNodeAddress to turn a
 * base identity carried in a payload into the DHT address of its newest listing. Both read through
 * the DHT given to the constructor.
 */
package com.selroria.common.phone;

import com.selroria.common.dht.DhtApi;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UnknownIdentityException;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.dht.bp.ListingFormatter;
import com.selroria.common.dht.bp.Listing;
import com.selroria.common.dht.bp.filter.IdentityListingFilter;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioMessage;
import com.selroria.common.nio.util.LogUtil;
import com.selroria.common.nio.relay.IRelayNetworkAddress;
import com.selroria.common.nodeid.UnifiedID;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for the message handler of Phone protocol.
 */
public abstract class PhoneMessageHandler implements MessageProcessor {

   private final static Logger logger = Logger.getLogger(PhoneMessageHandler.class);
   
   private DhtApi dht;
   
   public PhoneMessageHandler(DhtApi dht) {
      this.dht = dht;
   }
   
   public MessagePolicy getType() {
      return PhoneMessage.MESSAGE_TYPE;
   }
   
   protected DhtApi getDht() {
      return this.dht;
   }
   
   protected IDHTAddress getLocalAddress() {
      return this.dht.getLocalIdentifier();
   }

   protected UnifiedID getLocalIdentity() {
      return this.getLocalAddress().getID();
   }

   /**
    * Other message classes are logged and get a null result instead of a NACK.
    */
   public NioMessage process(NioMessage msg) {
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
         // getBaseAddress yields null for messages without a base, so those pass straight to
         // processMessage. A base whose identity string differs from the string form of the local
         // DHT identity gets a NACK.
         IRelayNetworkAddress baseAddr = msg.getBaseAddress();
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
      // Reached only when the base check or processMessage threw. The exception is logged, and the
      // NACK carries just a generic text.
      return MessageFactory.nack("Internal Error");
   }
   
   protected abstract PhoneMessage processMessage(PhoneMessage msg);

   public NioMessage handleError(Exception exc, NioMessage request) {
      // Unlike handle, this NACK carries the exception's text as formatted by LogUtil.
      return MessageFactory.nack(LogUtil.toString(exc));
   }

   protected IDHTAddress getNodeAddress(PhoneMessage msg) {
      // A null payload decodes to null, so a missing payload and an empty one both raise
      // BaseSeekingException. sneakyThrow lets this checked exception leave a method that does not
      // declare it. The throw keyword only satisfies the compiler, since sneakyThrow never
      // returns.
      String baseId = ByteUtil.decode(msg.getPayload(), "UTF-8");
      if (baseId == null || baseId.length() <= 0) {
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
      
      // The DHT key is the hash of the normalized identity, while the listing filter gets the
      // identity as passed in.
      String normalizedId = UnifiedID.parse(phoneBaseId).toString();
      List<Listing> buddies = dht.findListings(
            UnifiedID.hashOf(normalizedId), new IdentityListingFilter(phoneBaseId));
      
      if (buddies == null || buddies.size() == 0) {
         // No entries at all throws, but non-BPListingRecord entries make this method return null.
         throw new UnknownIdentityException(normalizedId, "Identity not found in the DHT.");
      }
      
      // Choose the most recent address of the node.
      BPListingRecord bestNodeAddress = null;
      for (Listing summary : buddies) {
         if (!(summary instanceof BPListingRecord)) {
            continue;
         }
         
         BPListingRecord nodeAddress = (BPListingRecord) summary;
         if (logger.isDebugEnabled()) {
            logger.debug("[nodeForIdentity]" + ListingFormatter.format(nodeAddress));
         }

         // The strict greater-than keeps the first of equal timestamps: records stamped 5, 9, 9
         // select the first 9.
         if (bestNodeAddress == null || 
               summary.getTimestamp() > bestNodeAddress.getTimestamp()) {
            bestNodeAddress = nodeAddress;
         }
      }

      if (bestNodeAddress != null) {
         if (logger.isDebugEnabled()) {
            logger.debug("[nodeForIdentity] Chose " + ListingFormatter.format(bestNodeAddress));
         }
         theNode = bestNodeAddress.getOwnerAddress();
      }
      
      return theNode;
   }

   // Rethrows any throwable without having to declare it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Generic casts are erased, so the cast does no runtime check and the original throwable
      // propagates unchanged.
      throw (T) thrown;
   }
}
