package com.selroria.common.dht;

/**
 * This exception indicates that a specific UPnP port
 * mapping exists but is not owned by this host.
 */
public class UPnPPortMappingOwnershipException extends Exception {

    private static final long serialVersionUID = -8873512851514231882L;

    /**
     * Signals a mapping that exists on the device but belongs to another host, unlike a missing
     * mapping.
     */
    public UPnPPortMappingOwnershipException(String address, int extPort, String protocol) {
        super("The port mapping '" + protocol + ":" + extPort + "' exists on " + address + ", but is not ownen by myself.");
    }
}
