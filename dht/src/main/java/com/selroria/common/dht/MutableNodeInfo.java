/*
 * Write side of NodeInfo: each setter stores one value that a NodeInfo getter reads back.
 * getLocalPair and isSupernodeCandidate have no setter, so an implementation derives them from the
 * stored values.
 */
package com.selroria.common.dht;

import com.selroria.common.nodeid.UnifiedID;

import java.net.InetAddress;

import ow.id.IDAddressPair;

/**
 * Settable node info.
 */
public interface MutableNodeInfo extends NodeInfo {

    void setNodeId(UnifiedID id);

    void setInternalPair(IDAddressPair pair);

    void setInternalAddress(InetAddress internalAddress);

    void setInternalPort(int internalPort);

    void setExternalChecker(AddressChecker externalChecker);

    void setExternalPair(IDAddressPair pair);

    void setExternalAddress(InetAddress externalAddress);

    /**
     * In NodeInfoImpl this flag also decides isSupernodeCandidate, which returns its negation.
     */
    void setFirewalled(boolean firewalled);

    void setExternalPort(int externalPort);

    void setInternalChecker(AddressChecker internalChecker);

    void setRelayed(boolean relayed);

    void setPublicAddress(InetAddress publicAddress);

    void setPublicPort(int publicPort);
}
