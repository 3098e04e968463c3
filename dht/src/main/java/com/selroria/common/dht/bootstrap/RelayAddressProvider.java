/*
 * Supplies relay candidates from the manager's peers, keeping the first peer for each socket
 * address in peer order and skipping nulls. When no peer remains it falls back to this node's own
 * peer address, and returns null if that is also null. isSameHost compares this node's internal
 * host address with a relay's host address.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.NodeInfo;
import com.selroria.common.nio.relay.IRelayNetworkAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Provide a list of all bootstrap node addresses.
 */
class RelayAddressProvider implements com.selroria.common.nio.relay.server.RelayAddressSource {
    final DhtNode manager;

    private final NodeInfo nodeInfo;


    RelayAddressProvider(DhtNode manager, NodeInfo nodeInfo) {
        this.manager = manager;
        this.nodeInfo = nodeInfo;
    }

    public IRelayNetworkAddress[] getRelayAddresses() {
        IRelayNetworkAddress[] addresses = null;

        IDHTPeerAddress[] peers = manager.getPeers();
        if (peers != null && peers.length > 0) {
            Set socketAddresses = new HashSet(peers.length);
            Collection possibleRelays = new ArrayList(peers.length);
            /** filter out duplicate relays */
            for (IDHTPeerAddress p : peers) {
                if (p == null) {
                    continue;
                }
                if (!socketAddresses.contains(p.getSocketAddress())) {
                    possibleRelays.add(p);
                    socketAddresses.add(p.getSocketAddress());
                }
            }
            if (!possibleRelays.isEmpty()) {
                addresses = (IRelayNetworkAddress[]) possibleRelays.toArray(new IRelayNetworkAddress[
                        possibleRelays.size()]);
            }
        }

        if (addresses == null) {
            IDHTPeerAddress ourPeer = manager.getPeerAddress();
            if (ourPeer != null) {
                // Assigning an IDHTPeerAddress array here compiles only because IDHTPeerAddress is
                // a subtype of IRelayNetworkAddress, which is also why the toArray cast above
                // holds.
                addresses = new IDHTPeerAddress[]{ourPeer};
            }
        }

        return addresses;
    }

    public boolean isSameHost(IRelayNetworkAddress r) {
        return nodeInfo.getInternalPair().getHostAddress().equals(r.getHostAddress());
    }
}
