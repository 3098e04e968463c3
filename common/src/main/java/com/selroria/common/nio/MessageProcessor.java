package com.selroria.common.nio;

/**
 * Handles received messages of one policy; the returned message is the reply.
 */
public interface MessageProcessor {

    /**
     * The policy under which the processor is registered and looked up.
     */
    MessagePolicy getType();

    NioMessage process(NioMessage message);

    /**
     * @return the reply to send when handling the message failed, or null
     */
    NioMessage handleError(Exception e, NioMessage message);
}
