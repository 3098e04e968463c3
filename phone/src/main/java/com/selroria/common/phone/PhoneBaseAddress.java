package com.selroria.common.phone;

import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * A PhoneBase address is a special kind of network address of an endpoint in Phone network that 
 * acts as the proxy on behalf of a phone node which does not have direct public address.
 */
public class PhoneBaseAddress implements IRelayNetworkAddress {

   /**
    * Fixed so serialized addresses stay compatible as the class changes.
    */
   private static final long serialVersionUID = 3143290409622534444L;
   
   /**
    * The text form is "id:/host:port"; fromBytes splits on this marker first, so it must not occur
    * inside an identity string.
    */
   private static final String ADDRESS_SEPARATOR = ":/";

   private static final String PORT_SEPARATOR = ":";

   /**
    * Sentinel for "no base"; compared by reference in toBytes and PhoneMessage, so an equal but
    * distinct instance is not treated as empty.
    */
   public static final PhoneBaseAddress EMPTY = new PhoneBaseAddress(null, null, 0);
   
   private String idString;
   
   private String hostAddress;
   
   private int port;

   /**
    * Constructor.
    * 
    * @param nodeAddr A DHT node address.
    */
   public PhoneBaseAddress(IDHTAddress nodeAddr) {
      // Identity comes from getID() and host and port from getNetworkAddress() of the DHT address.
      this(nodeAddr.getID().toString(), 
            nodeAddr.getNetworkAddress().getHostAddress(),
            nodeAddr.getNetworkAddress().getPort());
   }

   /**
    * Constructor.
    * 
    * @param identity Identity of the node as string.
    * @param hostAddress String representation of address of the node.
    * @param port Port of the node.
    */
   public PhoneBaseAddress(String identity, String hostAddress, int port) {
      this.idString = identity;
      this.hostAddress = hostAddress;
      this.port = port;
   }

   /**
    * Returns the host address.
    * @return the host address.
    */
   public String getHostAddress() {
      return this.hostAddress;
   }

   /**
    * Returns the DHT identity of the node.
    * @return the DHT identity of the node.
    */
   public String sz() {
      return this.idString;
   }
   
   /**
    * Returns a JDK socket address.
    * @return a JDK socket address.
    */
   public SocketAddress getSocketAddress() {
      // Builds a new InetSocketAddress on every call from the stored host and port.
      return new InetSocketAddress(this.hostAddress, this.port);
   }
   
   /**
    * Returns the port part of the address.
    * @return the port part of the address.
    */
   public int getPort() {
      return port;
   }   
   
   @Override
   public boolean equals(Object obj) {
      if (obj instanceof PhoneBaseAddress) {
         PhoneBaseAddress pba = (PhoneBaseAddress) obj;
         if ((idString == null ? pba.idString == null : idString.equals(pba.idString)) && 
               (hostAddress == null ? pba.hostAddress == null : hostAddress.equals(pba.hostAddress)) && 
               port == pba.port) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
   
   @Override
   public int hashCode() {
      // Null fields add 0, so an address with every field null or zero hashes to 0, consistent
      // with equals.
      return (idString == null ? 0 : idString.hashCode()) +
             (hostAddress == null ? 0 : hostAddress.hashCode() * 7) +
             new Integer(port).hashCode() * 13;
   }
   
   @Override
   public String toString() {
      // Null fields print as "null", which fromBytes turns back into null; an identity that really
      // is "null" can't survive the round trip.
      return new StringBuilder()
            .append(idString == null ? "null" : idString)
            .append(ADDRESS_SEPARATOR)
            .append(hostAddress == null ? "null" : hostAddress)
            .append(PORT_SEPARATOR)
            .append(port)
            .toString();
   }
   
   /**
    * Returns the PhoneBaseAddress as stream of bytes in UTF-8 encoding.
    * 
    * @param baseAddress The address.
    * @return the PhoneBaseAddress as stream of bytes in UTF-8 encoding.
    */
   public static byte[] toBytes(PhoneBaseAddress baseAddress) {
      // Both null and EMPTY encode to a zero-length array, which fromBytes maps back to EMPTY.
      if (baseAddress == null || baseAddress == PhoneBaseAddress.EMPTY) {
         return new byte[0];
      }
      return ByteUtil.encode(baseAddress.toString(), "UTF-8");
   }
   
   /**
    * Constructs a PhoneBaseAddress instance from a byte array.
    * 
    * @param data The byte array.
    * @return a PhoneBaseAddress instance from a byte array.
    */
   public static PhoneBaseAddress fromBytes(byte[] data) {
      if (data != null && data.length > 0) {
         try {
            String addr = ByteUtil.decode(data, "UTF-8");
            
            int adrSeparatorPos = addr.indexOf(ADDRESS_SEPARATOR);
            
            // Requires a non-empty identity before ":/"; "null" counts, so an empty id string
            // falls through to EMPTY.
            if (adrSeparatorPos > 0) {
               // Searches only after ":/", so a host containing ":" (such as IPv6) breaks the
               // split at its first colon.
               int portSeparatorPos = addr.indexOf(PORT_SEPARATOR, 
                     adrSeparatorPos + ADDRESS_SEPARATOR.length());
   
               if (portSeparatorPos > adrSeparatorPos) {
                  String idString = addr.substring(0, adrSeparatorPos);
                  if ("null".equals(idString)) {
                     idString = null;
                  }
                  
                  String hostAddress = addr.substring(
                        adrSeparatorPos + ADDRESS_SEPARATOR.length(), portSeparatorPos);
                  if ("null".equals(hostAddress)) {
                     hostAddress = null;
                  }
                  
                  // A non-numeric port throws here; the catch below prints it and the method
                  // returns EMPTY.
                  int port = Integer.parseInt(addr.substring(
                        portSeparatorPos + PORT_SEPARATOR.length()));
                  return new PhoneBaseAddress(idString, hostAddress, port);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // Any data that cannot be parsed yields EMPTY, never null.
      return EMPTY;
   }
}
