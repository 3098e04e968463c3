package com.selroria.common.certificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Helpers for node certificates.
 */
public final class CertificateUtil {

    private CertificateUtil() {
    }

    /**
     * @return subject, serial number, issuer and validity of the certificate
     */
    public static String describe(X509Certificate cert) {
        // The serial number is in hexadecimal, so serial 255 shows as #ff.
        return cert.getSubjectX500Principal().getName() + " #" + cert.getSerialNumber().toString(16)
            + ", issuer " + cert.getIssuerX500Principal().getName()
            + ", valid " + cert.getNotBefore() + " - " + cert.getNotAfter();
    }

    /**
     * Returns normally only if the certificate was signed by the CA.
     *
     * @throws CACertificateNotAvailableException if no CA certificate is set
     * @throws GeneralSecurityException if the CA's key does not verify it
     */
    public static void verifyTrusted(X509Certificate cert) throws GeneralSecurityException {
        // Checks the signature only; the validity dates are not checked here.
        cert.verify(CertificateManager.getInstance().getCAPublicKey());
    }
}
