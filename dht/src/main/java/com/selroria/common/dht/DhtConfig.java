package com.selroria.common.dht;

/**
 * Settings of a DHT node.
 */
public interface DhtConfig {
}
