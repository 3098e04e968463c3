package com.selroria.common.nio.relay.server;

import com.selroria.common.nio.MessageFilter;
import com.selroria.common.nio.MessageProcessor;

/**
 * The handler a supernode registers with the NIO service for its inbound
 * and outbound relay traffic: it accepts the messages it relays and
 * processes them by relaying them.
 */
public interface RelayServerHandler extends MessageFilter, MessageProcessor {
}
