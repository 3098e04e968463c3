package com.selroria.common.dht.message;

import com.selroria.common.dht.IDHTAddress;

import java.io.Serializable;

/**
 * An application message between peers: a tag, the two peers and a payload.
 */
public interface IActiveMessage extends Serializable {

    /**
     * PeerMessageProcessor handles only MessageTags.CONTENT_TAG and answers any other tag with a
     * nack.
     */
    byte getTag();

    IDHTAddress getSourceKey();

    IDHTAddress getDestinationKey();

    Serializable getPayload();
}
