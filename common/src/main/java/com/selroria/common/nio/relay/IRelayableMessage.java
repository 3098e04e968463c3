package com.selroria.common.nio.relay;

import com.selroria.common.nio.NioMessage;

/**
 * A message that may reach its destination through a supernode relay.
 */
public interface IRelayableMessage extends NioMessage {

    boolean isRelayable();

    IRelayNetworkAddress getRelayDestination();
}
