package com.selroria.common.dht;

import java.util.Collection;

/**
 * A caller-supplied list of nodes ("host:port") to bootstrap from, told the address the node
 * found for itself.
 */
public interface BootstrapSource {

    Collection getBootstrapNodes();

    /**
     * Receives the external host:port that DhtNode works out, formatted by AddressUtil.hostPortOf.
     */
    void setReportedAddress(String address);
}
