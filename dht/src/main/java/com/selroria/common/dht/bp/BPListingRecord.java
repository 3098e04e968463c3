package com.selroria.common.dht.bp;

import com.selroria.common.dht.IDHTAddress;

import java.util.Collection;

/**
 * A listing signed with its owner's certificate that carries the owner's DHT address.
 * Implemented by BPListingState.
 */
public interface BPListingRecord extends Listing
{
    /**
     * Becomes the DHT item identifier. The codec refuses to encode a listing whose identifier is
     * null or empty.
     */
    byte[] getIdentifier();

    /**
     * Also refused by the codec when null or empty. It is used to check the listing's signature
     * when decoding.
     */
    byte[] getCertificate();

    String getName();

    IDHTAddress getOwnerAddress();

    String getDescription();

    /** Tags, String elements. */
    Collection getTags();

    /** Extra data, byte[] elements. */
    Collection getExtras();

    /** Certificates (byte[] elements) that vouch for the listing besides its own certificate. */
    Collection getVerificationCertificates();
}
