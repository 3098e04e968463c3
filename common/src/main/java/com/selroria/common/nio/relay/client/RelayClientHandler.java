package com.selroria.common.nio.relay.client;

/**
 * The handler a relayed node registers with the NIO service for its
 * inbound and outbound relay traffic.
 */
public interface RelayClientHandler {
}
