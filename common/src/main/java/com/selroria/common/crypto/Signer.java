package com.selroria.common.crypto;

import java.util.List;

/**
 * Signs the byte[] chunks of a listing or DHT value, in order, with the
 * owner's private key (SHA256withRSA); the application supplies it.
 */
public interface Signer {

    /**
     * Chunk order must match the order in which the verifier feeds them.
     */
    byte[] sign(List chunks) throws CipherException;
}
