package com.selroria.common.nio;

/**
 * Receives the outcome of an asynchronous send: the reply or the failure.
 */
public interface ReplyListener {

    /**
     * A processor's null reply arrives over NioSocket as an empty body, so reply may be null.
     */
    void onReply(NioMessage reply);

    void onException(Exception e);
}
