package com.selroria.common.dht.message;

/**
 * Handles an application message and returns the reply.
 */
public interface IActiveMessageHandler {
}
