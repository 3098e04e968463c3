package com.selroria.common.dht.owplus;

import java.io.Serializable;
import java.util.List;

/**
 * A signed item stored in the DHT.
 */
public interface IDHTItem extends Serializable {

    byte getType();

    long getTimestamp();

    byte[] getIdentifier();

    byte[] getCertificate();

    byte[] getContent();

    /**
     * The signature covers the chunks listed by getChunks.
     */
    byte[] getSignature();

    /**
     * The byte[] chunks the signature covers.
     */
    List getChunks();
}
