package com.selroria.common.nio.relay.client;

import com.selroria.common.nio.MessageProcessor;

/**
 * The handler a relayed node registers with the NIO service for its
 * inbound and outbound relay traffic: it processes the messages its
 * supernode relays to it.
 */
public interface RelayClientHandler extends MessageProcessor {
}
