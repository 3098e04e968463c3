package com.selroria.common.dht;

/**
 * A DHT that has joined its overlay and can be used.
 */
public interface OnlineDht {
}
