package com.selroria.common.dht.bp;

import com.selroria.common.certificate.CertificateManager;
import com.selroria.common.crypto.CertificateService;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Tells whether a listing is vouched for by the Selroria CA or only by its own certificate. The
 * listing's signature itself is checked with its own certificate when it is decoded.
 */
public class ListingVerifier
{
    /**
     * True if the listing's first verification certificate, or its own certificate when it has
     * none, is valid now and issued by the CA.
     *
     * @throws com.selroria.common.certificate.CACertificateNotAvailableException if no CA
     *         certificate is loaded
     */
    public static boolean isSelroriaVerified( BPListingRecord listing )
    {
        // Read outside the try, so a missing CA certificate escapes as an exception instead of
        // returning false.
        PublicKey caKey = CertificateManager.getInstance().getCAPublicKey();
        // Only the first verification certificate is checked, in the collection's iteration order.
        // Any others are ignored.
        byte[] cert = listing.getVerificationCertificates().isEmpty() ? listing.getCertificate()
            : (byte[]) listing.getVerificationCertificates().iterator().next();
        // Any parse error, expiry, not-yet-valid date or failed CA signature returns false.
        try {
            X509Certificate x509 = CertificateService.getInstance().parse( cert );
            x509.checkValidity();
            x509.verify( caKey );
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * True if the listing's own certificate can be read and is valid now.
     */
    public static boolean isSelfVerified( BPListingRecord listing )
    {
        // Only the validity dates are checked, not the issuer. Any certificate that is currently
        // in date passes.
        try {
            CertificateService.getInstance().parse( listing.getCertificate() ).checkValidity();
            return true;
        } catch( Exception e ) {
            return false;
        }
    }
}
