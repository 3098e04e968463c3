package com.selroria.common.nio;

/**
 * A connector that address-resolution strategies use to ask other nodes.
 */
public interface MessageBuffer extends Connector {
}
