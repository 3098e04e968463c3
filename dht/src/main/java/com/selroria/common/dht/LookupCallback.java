package com.selroria.common.dht;

import java.io.Serializable;

/**
 * Receives the partial results of a DHT lookup as the nodes answer.
 */
public interface LookupCallback {

    /**
     * Called for each answering node, with that node's partial result.
     */
    void onResult(Serializable result, IDHTPeerAddress src);
}
