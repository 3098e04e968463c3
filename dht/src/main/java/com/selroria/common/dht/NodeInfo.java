package com.selroria.common.dht;

import com.selroria.common.nodeid.UnifiedID;

import java.net.InetAddress;

import ow.id.IDAddressPair;

/**
 * Available information about a DHT node.
 */
public interface NodeInfo {

    /**
     * Gets the nodes ID.
     */
    UnifiedID getNodeId();

    /**
     * The NodeID and address this node presents to other nodes.
     */
    IDAddressPair getLocalPair();

    /**
     * Internal NodeID and address.
     */
    IDAddressPair getInternalPair();

    /**
     * Gets the internal address.
     */
    InetAddress getInternalAddress();

    /**
     * Gets the internal port.
     */
    int getInternalPort();

    /**
     * Gets the external address checker.
     */
    AddressChecker getExternalChecker();

    /**
     * External NodeID and address.
     */
    IDAddressPair getExternalPair();

    /**
     * Gets the external address.
     * <p/>
     * Is <b>null</b> if unknown.
     */
    InetAddress getExternalAddress();

    /**
     * Gets the external port.
     * <p/>
     * Is <b>0</b> if unknown.
     */
    int getExternalPort();

    /**
     * The internal address checker.
     */
    AddressChecker getInternalChecker();

    /**
     * Is the node behind a NAT/Firewall?
     */
    boolean isFirewalled();

    /**
     * Is the node relayed?
     */
    boolean isRelayed();

    /**
     * Can the node act as a supernode (relay) for others?
     */
    boolean isSupernodeCandidate();

    /**
     * Returns the public address.
     */
    InetAddress getPublicAddress();

    /**
     * Returns the public port.
     */
    int getPublicPort();
}
