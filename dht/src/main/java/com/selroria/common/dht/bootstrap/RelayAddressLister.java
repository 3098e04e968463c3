/*
 * Turns the manager's peers into distinct host:port strings for the relay host list. Null peers
 * are skipped, duplicates collapse in a HashSet so order is unspecified, and null is returned
 * instead of an empty array.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.IDHTPeerAddress;

import java.util.HashSet;
import java.util.Set;

/**
 * Provide a list of all bootstrap node addresses.
 */
class RelayAddressLister implements com.selroria.common.nio.relay.server.RelayHostListSource {
    final DhtNode manager;

    RelayAddressLister(DhtNode manager) {
        this.manager = manager;
    }

    public String[] getAddresses() {
        IDHTPeerAddress[] relayPeers = manager.getPeers();

        if (relayPeers == null || relayPeers.length <= 0) {
            return null;
        }

        Set addresses = new HashSet();

        for (IDHTPeerAddress peer : relayPeers) {
            if (peer == null) {
                continue;
            }
            addresses.add(new StringBuilder(String.valueOf(peer.getHostAddress())).append(":").append(peer.getPort()).toString());
        }
        if (addresses.isEmpty()) {
            return null;
        }
        return (String[]) addresses.toArray(new String[addresses.size()]);
    }
}
