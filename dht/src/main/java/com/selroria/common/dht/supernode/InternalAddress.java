package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;

import java.net.InetAddress;

/**
 * an internal address that can be used as external address when it is
 * a public internet address.
 */
public class InternalAddress extends AbstractAddress {
    /**
     * Set only once isAvailable has found a public address; isReachable returns this flag.
     */
    private boolean reachable = false;

    /**
     * Port range 1 with preferred port equal to port, so this address always uses exactly the
     * given port.
     */
    public InternalAddress(InetAddress addr, int port) {
        super(addr.getHostAddress(), port, 1, port);
        this.address = addr;
    }

    /**
     * Usable only when the interface address is itself public, meaning not special and not
     * site-local.
     */
    public boolean isAvailable() {
        logDebug("Checking if the internal address can be used as external address.");
        boolean found = false;

        if (this.address != null) {
            found = AddressUtil.isPublicAddress(this.address);
            if (found) {
                logDebug("Internal address " + hostAddress + " is a valid public internet address.");
                reachable = true;
            }
        }

        return found;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Returns true only after isAvailable has confirmed a public address.
     */
    public boolean isReachable() {
        return reachable;
    }

    public Cleanup getRemovalTask() {
        return null;
    }

    public AddressChecker getAddressChecker() {
        return null;
    }
}
