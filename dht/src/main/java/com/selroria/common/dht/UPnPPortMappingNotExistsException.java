package com.selroria.common.dht;

/**
 * This exception indicates that a specific UPnP port
 * mapping does not exist.
 */
public class UPnPPortMappingNotExistsException extends Exception {

    private static final long serialVersionUID = 4420546701051942363L;

    /**
     * The message puts the mapping as protocol:port, so protocol "TCP" and port 24250 give
     * "TCP:24250".
     */
    public UPnPPortMappingNotExistsException(String address, int extPort, String protocol) {
        super("The port mapping '" + protocol + ":" + extPort + "' does not exist on " + address + ".");
    }
}
