package com.selroria.common.dht.owplus;

import com.selroria.common.dht.IDHTAddress;

import java.io.IOException;

/**
 * Told of each send to a peer that failed with an I/O error or succeeded.
 */
public interface FailureListener {

    /**
     * MessageSender calls this when a send that waits for its reply ends in an IOException, after
     * the tracker is updated.
     */
    void onIOException(IDHTAddress peer, IOException e);

    /**
     * MessageSender calls this only for replies that are not nacks.
     */
    void onSuccess(IDHTAddress peer);
}
