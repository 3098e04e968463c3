package com.selroria.common.dht;

import com.selroria.common.nodeid.UnifiedID;

import java.io.Serializable;
import java.net.SocketAddress;

import ow.a.d_2;

/**
 * Address of a DHT node: its ID, its network address and the certificate and signature that
 * vouch for the pair.
 */
public interface IDHTAddress extends Serializable {

    UnifiedID getID();

    d_2 getNetworkAddress();

    SocketAddress getSocketAddress();

    byte[] getCertificate();

    /**
     * Covers the ID and network address. AddressValidator checks it against the certificate above.
     */
    byte[] getSignature();
}
