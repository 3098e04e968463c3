/*
 * Address source tried by the resolver: getters are read only after isAvailable is true, and a
 * null address counts as failure.
 */
package com.selroria.common.dht.addressing;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;

import java.net.InetAddress;

public interface ExternalStrategy {
    boolean isAvailable();

    InetAddress getInetAddress();

    int getPort();

    String getName();

    boolean isReachable();

    Cleanup getRemovalTask();

    AddressChecker getAddressChecker();
}
