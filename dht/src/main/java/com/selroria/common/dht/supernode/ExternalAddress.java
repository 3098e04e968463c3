/*
 * Accepts a configured external host only when it resolves to a public address, meaning neither
 * special nor site-local, and then marks it reachable. The port range is 1 and the preferred port
 * equals the given port, so the port is used exactly as configured; no cleanup task or address
 * checker is supplied.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * an external specified address that is reachable
 */
public class ExternalAddress extends AbstractAddress {
    /**
     * Set by a successful isAvailable and never cleared, so isReachable stays false until that
     * call succeeds.
     */
    boolean reachable = false;

    public ExternalAddress(final String address, final int port) {
        super(address, port, 1, port);
    }

    public boolean isAvailable() {
        if (hostAddress == null) {
            return false;
        }

        try {
            address = InetAddress.getByName(hostAddress);
            if (address != null && AddressUtil.isPublicAddress(address)) {
                logDebug("External address supplied as: " + hostAddress + ".");
                reachable = true;
                return true;
            }
        } catch (UnknownHostException e) {
            // ignored
        }

        logError("Invalid supplied external address: " + hostAddress);
        return false;
    }

    public boolean isReachable() {
        return reachable;
    }

    public int getPort() {
        return this.port;
    }

    public Cleanup getRemovalTask() {
        return null;
    }

    public AddressChecker getAddressChecker() {
        return null;
    }
}
