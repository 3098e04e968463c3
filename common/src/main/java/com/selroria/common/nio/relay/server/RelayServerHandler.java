package com.selroria.common.nio.relay.server;

/**
 * The handler a supernode registers with the NIO service for its inbound
 * and outbound relay traffic.
 */
public interface RelayServerHandler {
}
