/*
 * Feeds ExternalAddressResolver the inputs its multicast and bootstrap stages need: a new
 * ByteMessageBuffer on every createBuffer call, the DHT message signature, and a bootstrap address
 * list built from the manager's configured address and source.
 */
package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.addressing.ExternalAddressContext;
import com.selroria.common.dht.routing.SelroriaDhtConfig;
import com.selroria.common.nio.ByteMessageBuffer;
import com.selroria.common.nio.MessageBuffer;

import java.util.List;

/**
 * Context parameters for an ExternalAddressResolver.
 */
class StrategyContext implements ExternalAddressContext {
    final DhtNode manager;

    private final SelroriaDhtConfig dhtConfig;

    StrategyContext(DhtNode manager, SelroriaDhtConfig dhtConfig) {
        this.manager = manager;
        this.dhtConfig = dhtConfig;
    }

    /**
     * Rebuilt on each call from manager.config, so config changes show up in the next lookup.
     */
    public List getAddressList() {
        return DhtNode.buildBootstrapList(manager.config.getBootstrapAddress(), manager.config.getBootstrapSource());
    }

    public MessageBuffer createBuffer() {
        return new ByteMessageBuffer();
    }

    public byte[] getMessageSignature() {
        // The DHT message signature (routing style and algorithm); resolver strategies send these bytes.
        return DhtNode.createSignature(dhtConfig.sT(), dhtConfig.sU());
    }
}
