/*
 * Accepts only a listing record whose certificate parses and whose subject's first CN part is the
 * node id given at construction. Any other listing, an unreadable certificate, or a subject with
 * no CN part gives false.
 */
package com.selroria.common.dht.bp.filter;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.CipherException;
import com.selroria.common.dht.bp.BPListingRecord;
import com.selroria.common.dht.bp.Listing;
import com.selroria.common.nodeid.UnifiedID;

/**
 * Listing filter that keeps the listing records signed by one identity: the common name of the
 * record's certificate is that identity's node id.
 */
public class IdentityListingFilter implements ListingFilter
{
    private final UnifiedID identity;

    public IdentityListingFilter( String identity )
    {
        // The id is parsed once here, so each accept call compares ids rather than strings.
        this.identity = UnifiedID.parse( identity );
    }

    public boolean accept( Listing listing )
    {
        if( !( listing instanceof BPListingRecord ) ) {
            return false;
        }
        String dn;
        try {
            dn = CertificateService.getInstance().parse( ( (BPListingRecord) listing ).getCertificate() )
                .getSubjectX500Principal().getName();
        } catch( CipherException e ) {
            return false;
        }
        // The first part that starts with CN= in any case decides. For the subject
        // "CN=<id>,O=Org", the text after the three-character prefix is parsed and compared.
        for( String part : dn.split( "," ) ) {
            if( part.regionMatches( true, 0, "CN=", 0, 3 ) ) {
                return identity.equals( UnifiedID.parse( part.substring( 3 ) ) );
            }
        }
        return false;
    }
}
