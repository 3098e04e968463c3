/*
 * Decoder for the PEER message policy, registered by PeerMessage's static block. Both decode
 * methods pass the buffer to PeerMessage.deserialize, and its exceptions propagate unchanged.
 */
package com.selroria.common.dht.message;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;

import java.nio.ByteBuffer;

class PeerMessageCodec implements MessageDecoder {

    public MessagePolicy getType() {
        return PeerMessage.messageType;
    }

    public PeerMessage decode(final ByteBuffer buffer) {
        return PeerMessage.deserialize(buffer);
    }

    public Object decodeObject(final ByteBuffer buffer) {
        return this.decode(buffer);
    }

}
