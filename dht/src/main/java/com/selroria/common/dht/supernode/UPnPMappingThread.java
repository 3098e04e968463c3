/*
 * Runs on its own thread to remove this program's UPnP port mapping for the given port and
 * protocol type through the gateway manager singleton's removeOwnMapping; ownership and
 * device-not-found exceptions are only logged at debug level through the mapper.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.UPnPDeviceNotFoundException;
import com.selroria.common.dht.UPnPPortMappingOwnershipException;

class UPnPMappingThread extends Thread {
    final UPnPPortMapper mapper;
    private final int port;
    private final String type;

    public UPnPMappingThread(UPnPPortMapper mapper, int port, String portType) {
        super();
        this.mapper = mapper;
        this.port = port;
        this.type = portType;
    }

    public void run() {
        try {
            UPnPGatewayManager.getInstance().removeOwnMapping(port, type);
        } catch (UPnPPortMappingOwnershipException e) {
            mapper.logDebug(e.getMessage());
        } catch (UPnPDeviceNotFoundException e) {
            mapper.logDebug(e.getMessage());
        }
    }
}
