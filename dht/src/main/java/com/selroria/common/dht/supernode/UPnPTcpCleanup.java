/*
 * Cleanup task whose close removes the TCP port mapping for the given port through the gateway
 * manager singleton's removeOwnMapping, on the calling thread; ownership and device-not-found
 * exceptions are only logged at debug level through the mapper.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.UPnPDeviceNotFoundException;
import com.selroria.common.dht.UPnPPortMappingOwnershipException;

class UPnPTcpCleanup implements Cleanup {
    final UPnPPortMapper mapper;
    private int port;

    public UPnPTcpCleanup(UPnPPortMapper mapper, int port) {
        this.mapper = mapper;
        this.port = port;
    }

    public void close() {
        try {
            UPnPGatewayManager.getInstance().removeOwnMapping(port, "TCP");
        } catch (UPnPPortMappingOwnershipException e) {
            mapper.logDebug(e.getMessage());
        } catch (UPnPDeviceNotFoundException e) {
            mapper.logDebug(e.getMessage());
        }
    }

    public String getDescription() {
        return "uPnP port map cleanup";
    }
}
