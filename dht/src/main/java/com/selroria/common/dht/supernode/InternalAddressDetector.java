package com.selroria.common.dht.supernode;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * an internal address detected from the machine's network configuration.
 */
public class InternalAddressDetector extends PortAllocatingAddress {
    public InternalAddressDetector(int port, int portRange, int preferredPort) {
        super(port, portRange, preferredPort);
    }

    /**
     * A site-local result is accepted; only special addresses are rejected.
     */
    public boolean isAvailable() {
        boolean found = false;

        logDebug("Detecting internal address.");

        address = detectInternalAddress();
        if ((address != null) && !AddressUtil.isSpecialAddress(address)) {
            hostAddress = address.getHostAddress();
            logInfo("Internal address detected to be: " + hostAddress + ".");
            found = true;
        } else {
            logWarn("Unable to determine automatically my internal address.");
        }

        return found;
    }

    /**
     * Detect the machine's internal address. First the local address of the route
     * to the Internet is tried; if that is missing or special, the address of an
     * ethernet (IPv4 only) or ppp interface is taken, else null is returned.
     * <p/>
     * Any local, loopback, link local and multicast addresses are never taken from
     * the interfaces, and the MS TCP Loopback interface is skipped.
     *
     * @return the address of this host
     */
    private InetAddress detectInternalAddress() {
        InetAddress result = detectViaSocket();
        if ((result == null) || AddressUtil.isSpecialAddress(result)) {
            result = detectViaInterfaces();
        }
        return result;
    }

    /**
     * Returns null on any error; the socket is always closed.
     */
    protected InetAddress detectViaSocket() {
        DatagramSocket socket = null;
        InetAddress result = null;
        try {
            socket = new DatagramSocket();
            // connecting a datagram socket picks the local address of the outgoing route; nothing is sent.
            socket.connect(InetAddress.getByName("198.41.0.4"), 42);
            result = socket.getLocalAddress();
        } catch (Exception e) {
            logException("Error socketing", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        return result;
    }

    /**
     * Interface names are matched by prefix, so this only finds interfaces named eth or ppp.
     */
    private InetAddress detectViaInterfaces() {
        InetAddress pppResult = null, ethernetResult = null;
        try {
            // check all available interfaces, take either the first ppp or ethernet interface.
            for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface iface = (NetworkInterface) interfaces.nextElement();
                // remove MS Tcp Loopback interface
                if (iface.getName().startsWith("MS TCP")) {
                    continue;
                }

                // look at every address of this interface.
                for (Enumeration addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                    // check this address
                    InetAddress address = (InetAddress) addresses.nextElement();
                    // Site-local addresses pass this filter and can be returned.
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress() || address.isMulticastAddress()) {
                        continue;
                    }

                    // For eth interfaces, IPv6 addresses are passed over and only a 4-byte IPv4
                    // address is taken.
                    if (iface.getName().startsWith("eth")) {
                        // and take its IP4 address
                        if (address.getAddress().length == 4) {
                            ethernetResult = address;
                            logInfo("Found ethernet result " + ethernetResult);

                            // Only stops scanning this interface, so a later eth or ppp interface
                            // overwrites the result and the last match wins.
                            break;
                        }
                    } else if (iface.getName().startsWith("ppp")) {
                        pppResult = address;
                        logInfo("Found ppp result " + pppResult);

                        break;
                    }
                }
            }
        } catch (SocketException e) {
            logException("Error", e);
        }

        // if ethernet found, prefer it, else ppp, else null.
        return ethernetResult != null ? ethernetResult : pppResult;
    }
}
