package com.selroria.common.dht.supernode;

import java.net.InetAddress;

import ow.a.d_2;

/**
 * Static helpers that classify addresses as public, special or site-local.
 */
public class AddressUtil {
    /**
     * Check if this endpoint is valid.
     *
     * @param address the endpoint
     * @return true if it can be used/registered/contacted, false otherwise
     */
    public static boolean isValidEndpoint(d_2 address) {
        // Null, a port outside 1 to 65535, or a non-public host all make the endpoint invalid.
        if(address == null) {
            return false;
        }

        if((address.getPort() <= 0) || (address.getPort() > 65535)) {
            return false;
        } else {
            return isPublicAddress(address.getInetAddress());
        }
    }

    /***************************************************************************************
     * Is the supplied address is an internet-visible public address?
     *
     * @param address address
     * @return is the supplied address is an internet-visible public address?
     */
    public static boolean isPublicAddress(InetAddress address) {
        return ((address != null) && !isLocalOrSpecial(address));
    }

    /**
     * Is the supplied address a local address or a magic address?
     *
     * @param address address
     * @return is the supplied address a local address or a magic address?
     */
    public static boolean isLocalOrSpecial(InetAddress address) {
        // Throws on null through isSiteLocal if the address is not special, so callers must check
        // for null first.
        return (isSpecialAddress(address) || isSiteLocal(address));
    }

    /**
     * Is the supplied address a magic address?
     *
     * @param address address
     * @return is the supplied address a magic address?
     */
    public static boolean isSpecialAddress(InetAddress address) {
        // Null counts as not special here.
        if(address == null) {
            return false;
        }

        // Site-local private ranges are not covered here; isSiteLocal handles them.
        return (address.isAnyLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress() || address.isMulticastAddress());
    }

    /***************************************************************************************
     * Is the supplied address a site-local address?
     *
     * @param address address
     * @return is the supplied address a site-local address
     */
    public static boolean isSiteLocal(InetAddress address) {
        return address.isSiteLocalAddress();
    }

    /**
     * Trace an address and port in a user friendly way
     *
     * @param address address
     * @param port port
     * @return the string representation
     */
    public static String toHostPort(String address, int port) {
        return address + ":" + port;
    }

    /**
     * Trace an address and port in a user friendly way
     *
     * @param address address
     * @return the string representation
     */
    public static String hostPortOf(d_2 address) {
        // Only enforced with assertions enabled; otherwise a null address throws a
        // NullPointerException.
        assert address != null;

        return toHostPort(address.getHostAddress(), address.getPort());
    }
}
