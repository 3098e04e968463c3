package com.selroria.common.dht.bp;

import com.selroria.common.VerificationMode;

import java.util.Map;

/**
 * A listing published in the DHT under an identity: a versioned, timestamped entry with optional
 * attachments. Implemented by ListingBase.
 */
public interface Listing
{
    /**
     * Version 2 and later carry an attachment map in the encoded content.
     */
    byte getVersion();

    long getTimestamp();

    void setVerificationMode( VerificationMode verificationMode );

    Map getAttachments();
}
