package com.selroria.common.nio;

import java.nio.ByteBuffer;

/**
 * Turns received bytes into a message of one policy.
 */
public interface MessageDecoder {

    /**
     * The key under which the decoder is registered in NioLayer.
     */
    MessagePolicy getType();

    NioMessage decode(ByteBuffer buffer);
}
