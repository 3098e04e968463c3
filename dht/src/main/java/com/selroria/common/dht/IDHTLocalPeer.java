package com.selroria.common.dht;

/**
 * The local peer of a DHT node, as seen by the message handlers it serves.
 */
public interface IDHTLocalPeer {

    /**
     * Returns this node's own address, for handlers that need to name it.
     */
    IDHTAddress getLocalAddress();
}
