/*
 * Resolves a configured bind host and accepts it when the result is not an any-local, link-local,
 * loopback or multicast address; the port is then chosen through PortAllocatingAddress.
 */
package com.selroria.common.dht.supernode;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * a supplied bind address.
 */
public class BindAddress extends PortAllocatingAddress {
    boolean reachable = false;

    public BindAddress(String address, int port, int portRange, int preferredPort) {
        super(address, port, portRange, preferredPort);
    }

    public boolean isAvailable() {
        if (hostAddress == null) {
            return false;
        }

        try {
            address = InetAddress.getByName(hostAddress);
            // Only isSpecialAddress is checked, so site-local addresses pass here, unlike in
            // ExternalAddress; a failed lookup falls through to the error log and false.
            if ((address != null) && !AddressUtil.isSpecialAddress(address)) {
                logInfo("Bind address supplied as: " + hostAddress + ".");
                return true;
            }
        } catch (UnknownHostException e) {
        }

        logError("Invalid supplied bind address: " + hostAddress);
        return false;
    }
}
