package com.selroria.common.dht.addressing;

import com.selroria.common.nio.MessageBuffer;

import java.util.List;

/**
 * Interface used for communication between resolver and manager.
 */
public interface ExternalAddressContext {
    MessageBuffer createBuffer();

    byte[] getMessageSignature();
    
    /**
     * Hosts used by the bootstrap search strategy.
     */
    List getAddressList();
}
