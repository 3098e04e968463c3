package com.selroria.common.oid;

import com.selroria.common.nio.ChannelType;
import com.selroria.common.nio.IMessageCodec;

import java.nio.ByteBuffer;

/**
 * Encapsulates an Oid message codec.
 */
class OIDMessageCodec implements IMessageCodec
{
    public ChannelType getChannelType()
    {
        return OIDMessage.MESSAGE_TYPE;
    }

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
