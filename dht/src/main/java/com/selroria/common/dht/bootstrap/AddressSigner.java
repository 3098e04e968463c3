package com.selroria.common.dht.bootstrap;

import com.selroria.common.dht.DHTBootException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import ow.id.IDAddressPair;

/**
 * Signs a node's id and address with the node's private key, over the same bytes that
 * AddressValidator verifies.
 */
final class AddressSigner {

    private AddressSigner() {
    }

    /**
     * @param privateKey the node's PKCS#8 encoded RSA private key
     * @param pair the node id and address to sign
     * @return the SHA256withRSA signature
     */
    static byte[] signAddress(byte[] privateKey, IDAddressPair pair) {
        // Any failure, including a null or malformed key, becomes a DHTBootException with the
        // cause attached.
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            // Signs exactly addressBytes, so validate must rebuild the same bytes from the same
            // pair.
            signer.update(AddressValidator.addressBytes(pair));
            return signer.sign();
        } catch (Exception ex) {
            throw new DHTBootException("Unable to sign the node address", ex);
        }
    }
}
