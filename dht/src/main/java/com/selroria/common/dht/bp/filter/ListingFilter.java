package com.selroria.common.dht.bp.filter;

import com.selroria.common.dht.bp.Listing;

/**
 * Chooses which of the listings found for an identity are kept.
 */
public interface ListingFilter
{
    /**
     * @throws com.selroria.common.certificate.CACertificateNotAvailableException if the decision
     *         needs the CA certificate and none is loaded
     */
    boolean accept( Listing listing );
}
