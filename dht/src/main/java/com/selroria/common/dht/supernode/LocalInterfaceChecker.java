/*
 * Checks that the given IP still belongs to one of this machine's network interfaces; the local
 * address and connectivity arguments passed to check are not used.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.owplus.OwPlusHost;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.apache.log4j.Logger;

class LocalInterfaceChecker implements AddressChecker {
    private final InetAddress ip;
    private final Logger logger;

    LocalInterfaceChecker(InetAddress ip, Logger log) {
        this.ip = ip;
        this.logger = log;
    }

    public boolean check(IDHTAddress local, ow.a.i connectivity) {
        NetworkInterface iFace = null;

        try {
            // getByInetAddress yields null when no interface carries the IP, and a SocketException
            // is logged and also leaves null, so both cases return false.
            iFace = NetworkInterface.getByInetAddress(ip);
        } catch (SocketException e) {
            logger.error("IP " + ip + " not found.", e);
        }
        return iFace != null;
    }

    /**
     * Host, cleanup and failure report are no-ops; this checker holds no resources.
     */
    public void setHost(OwPlusHost host) {
    }

    public void cleanup() {
    }

    public void onCheckFailed() {
    }
}
