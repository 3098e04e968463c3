/*
 * Decoder, registered by OIDMessage's static block, that turns buffers of the OID message type
 * into OIDMessage instances through OIDMessage.decode.
 */
package com.selroria.common.oid;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;

import java.nio.ByteBuffer;

/**
 * Encapsulates an Oid message codec.
 */
class OIDMessageCodec implements MessageDecoder
{
    public MessagePolicy getType()
    {
        return OIDMessage.MESSAGE_TYPE;
    }

    /**
     * Decode failures propagate unchecked, because OIDMessage.decode rethrows any error.
     */
    public OIDMessage decode(ByteBuffer buffer)
    {
        return OIDMessage.decode(buffer);
    }

    /**
     * {@inheritDoc}
     */
    public Object decodeAny(ByteBuffer buf)
    {
        return decode(buf);
    }

}
