package com.selroria.common.dht.owplus;

import java.io.Serializable;
import java.util.List;

/**
 * A signed value kept by a DHT directory for a limited time.
 */
public interface IExpirable extends Serializable {

    /**
     * Expiry is this timestamp plus getTimeToLive; for example, 1000 plus 500 gives 1500.
     */
    long getTimestamp();

    /**
     * Time to live in milliseconds, counted from the timestamp.
     */
    long getTimeToLive();

    byte[] getIdentifier();

    byte[] getCertificate();

    /**
     * The byte[] chunks the signature covers.
     */
    List getSignedData();

    byte[] getSignature();
}
