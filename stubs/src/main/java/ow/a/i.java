// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import com.selroria.common.dht.DHTNackException;
import com.selroria.common.dht.IDHTAddress;

import java.io.IOException;

/**
 * Sends DHT requests to peers and waits for their replies.
 */
public interface i {

    /**
     * Sends a request and waits for the reply, at most the timeout or the wait predicted for the
     * peer.
     */
    h a(IDHTAddress peer, h request, int timeoutMs) throws IOException, DHTNackException;

    /**
     * Sends a request and waits for the reply; with noPredictedWait the full timeout is waited.
     */
    h a(IDHTAddress peer, h request, int timeoutMs, boolean noPredictedWait) throws IOException, DHTNackException;
}
