package com.selroria.common.dht;

import com.selroria.common.nio.relay.IRelayNetworkAddress;

/**
 * Address of a peer node, usable both in the DHT and as a relay destination.
 */
public interface IDHTPeerAddress extends IDHTAddress, IRelayNetworkAddress {
}
