package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.MutableNodeInfo;
import com.selroria.common.nodeid.UnifiedID;

import java.net.InetAddress;

import ow.id.IDAddressPair;

/**
 * Plain mutable holder with no synchronization, so threads that share one must coordinate access
 * themselves.
 */
public class NodeInfoImpl implements MutableNodeInfo {

    /**
     * NodeID of the node.
     */
    private UnifiedID nodeId = null;

    /**
     * Internal NodeID and Address.
     */
    private IDAddressPair internalPair;

    /**
     * Internal address of the node (if any).
     */
    private InetAddress internalAddress = null;

    /**
     * Internal port of the node (if any).
     */
    private int internalPort = 0;

    /**
     * External address checker.
     */
    private AddressChecker externalChecker = null;

    /**
     * External NodeID and Address.
     */
    private IDAddressPair externalPair;

    /**
     * External address of the node (if any).
     */
    private InetAddress externalAddress = null;

    /**
     * External port of the node (if any).
     */
    private int externalPort = 0;

    /**
     * Internal address checker.
     */
    private AddressChecker internalChecker = null;

    /**
     * Firewalled state.
     */
    private boolean firewalled;

    /**
     * Relay state.
     */
    private boolean relayed = false;

    /**
     * Public address of the node (if any).
     */
    private InetAddress publicAddress = null;

    /**
     * Public port of the node (if any).
     */
    private int publicPort = 0;

    /**
     * Gets the ID of the node.
     */
    public UnifiedID getNodeId() {
        // Null until setNodeId is called.
        return nodeId;
    }

    public void setNodeId(UnifiedID id) {
        this.nodeId = id;
    }

    /**
     * Gets the internal id and address.
     */
    public IDAddressPair getInternalPair() {
        // Null until set, and nothing keeps this pair consistent with internalAddress or
        // internalPort.
        return internalPair;
    }

    public void setInternalPair(IDAddressPair internalPair) {
        this.internalPair = internalPair;
    }

    /**
     * Gets the internal address.
     */
    public InetAddress getInternalAddress() {
        return internalAddress;
    }

    public void setInternalAddress(InetAddress internalAddress) {
        this.internalAddress = internalAddress;
    }

    /**
     * Gets the internal port.
     */
    public int getInternalPort() {
        return internalPort;
    }

    public void setInternalPort(int internalPort) {
        this.internalPort = internalPort;
    }

    /**
     * Gets the external address checker.
     */
    public AddressChecker getExternalChecker() {
        return externalChecker;
    }

    public void setExternalChecker(AddressChecker externalChecker) {
        this.externalChecker = externalChecker;
    }

    /**
     * Gets the external id and address.
     */
    public IDAddressPair getExternalPair() {
        // Null until set, and nothing keeps this pair consistent with externalAddress or
        // externalPort.
        return externalPair;
    }

    public void setExternalPair(IDAddressPair externalPair) {
        this.externalPair = externalPair;
    }

    /**
     * Gets the pair this node uses as itself: the external (signed, advertised) pair.
     */
    public IDAddressPair getLocalPair() {
        return externalPair;
    }

    /**
     * Gets the exernal address.
     * <p/>
     * Is <b>null</b> if unknown.
     */
    public InetAddress getExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(InetAddress externalAddress) {
        this.externalAddress = externalAddress;
    }

    /**
     * Gets the external port.
     * <p/>
     * Is <b>0</b> if unknown.
     */
    public int getExternalPort() {
        // Zero is the "unknown" marker, so a real port must never be stored as 0.
        return externalPort;
    }

    public void setExternalPort(int externalPort) {
        this.externalPort = externalPort;
    }

    /**
     * Get the internal address checker.
     */
    public AddressChecker getInternalChecker() {
        return internalChecker;
    }

    public void setInternalChecker(AddressChecker internalChecker) {
        this.internalChecker = internalChecker;
    }

    /**
     * Get the flag determining whether the node is behind a NAT/Firewall or not.
     */
    public boolean isFirewalled() {
        return firewalled;
    }

    public void setFirewalled(boolean firewalled) {
        this.firewalled = firewalled;
    }

    /**
     * A node reachable from outside without a NAT/Firewall may relay for others.
     */
    public boolean isSupernodeCandidate() {
        return !firewalled;
    }

    /**
     * Is relay server needed?
     */
    public boolean isRelayed() {
        return relayed;
    }

    public void setRelayed(boolean relayed) {
        this.relayed = relayed;
    }

    /**
     * Returns the public address.
     */
    public InetAddress getPublicAddress() {
        // Kept apart from the external address, and nothing here derives one from the other.
        return publicAddress;
    }

    public void setPublicAddress(InetAddress publicAddress) {
        this.publicAddress = publicAddress;
    }

    /**
     * Returns the public port.
     */
    public int getPublicPort() {
        // Zero means not set, as with the other ports.
        return publicPort;
    }

    public void setPublicPort(int publicPort) {
        this.publicPort = publicPort;
    }
}
