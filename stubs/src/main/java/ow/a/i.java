// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.a;

import com.selroria.common.dht.DHTNackException;
import com.selroria.common.dht.IDHTAddress;

import java.io.IOException;

/**
 * Sends DHT messages to peers, waiting for the reply or handing it to a callback.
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

    /**
     * Sends a message without waiting for a reply.
     */
    void b(IDHTAddress peer, h message, int timeoutMs) throws IOException;

    /**
     * Sends a request; the reply or the failure goes to the callback.
     */
    void a(IDHTAddress peer, h request, m callback, int timeoutMs, boolean noPredictedWait) throws IOException;
}
