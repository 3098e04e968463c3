package com.selroria.common.dht;

/**
 * This exception indicates that no UPnP device could 
 * be found for a given address.
 */
public class UPnPDeviceNotFoundException extends Exception {

    private static final long serialVersionUID = 3384802033860671865L;

    /**
     * Only the address string goes into the message, so a null address shows as "null".
     */
    public UPnPDeviceNotFoundException(String address) {
        super("No UPnP device found on " + address + ".");
    }
}
