package com.selroria.common.dht;

import com.selroria.common.dht.owplus.OwPlusHost;

import ow.a.i;

/**
 * Checks that a node can still be reached at one of its addresses.
 */
public interface AddressChecker {

    /**
     * Declares InterruptedException, so a check can be interrupted while it waits for an answer.
     */
    boolean check(IDHTAddress nodeAddress, i sender) throws InterruptedException;

    void onCheckFailed();

    void setHost(OwPlusHost host);

    void cleanup();
}
