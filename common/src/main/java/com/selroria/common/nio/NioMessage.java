package com.selroria.common.nio;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A message carried by the NIO transport.
 */
public interface NioMessage extends Serializable {

    /**
     * Picks the decoder, filters and processor that handle this message.
     */
    MessagePolicy getType();

    byte getTagValue();

    /**
     * @return the message encoded into a buffer, positioned at its start
     */
    ByteBuffer toBuffer();

    SessionKey getSessionKey();
}
