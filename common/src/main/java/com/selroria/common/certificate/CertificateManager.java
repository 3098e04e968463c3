/*
 * Loads the trusted CA certificate lazily from the file named by a system property and caches it
 * in a singleton, so later calls return its key without reading the file again. A separate static
 * helper formats any certificate's subject, issuer and validity for display.
 */
package com.selroria.common.certificate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.crypto.CipherException;

/**
 * Holds the CA certificate that the library trusts, read on first use from the
 * file that the system property {@value #CA_CERTIFICATE_PROPERTY} names.
 */
public final class CertificateManager {

    public static final String CA_CERTIFICATE_PROPERTY = "selroria.ca.certificate";

    private static final CertificateManager instance = new CertificateManager();

    /**
     * Null until the first successful load; after that it is never replaced, so changing the
     * system property later has no effect.
     */
    private X509Certificate caCertificate;

    private CertificateManager() {
    }

    public static CertificateManager getInstance() {
        return instance;
    }

    public synchronized PublicKey getCAPublicKey() throws CACertificateNotAvailableException {
        // A failed load leaves the field null, so the next call reads the property and the file
        // again.
        if (caCertificate == null) {
            String file = System.getProperty(CA_CERTIFICATE_PROPERTY);
            if (file == null) {
                throw new CACertificateNotAvailableException("System property " + CA_CERTIFICATE_PROPERTY + " is not set");
            }
            try {
                caCertificate = CertificateService.getInstance().parse(Files.readAllBytes(Paths.get(file)));
            } catch (IOException | CipherException e) {
                throw new CACertificateNotAvailableException("Cannot read CA certificate " + file + ": " + e.getMessage(), e);
            }
        }
        return caCertificate.getPublicKey();
    }

    /**
     * @return subject, issuer and validity of the certificate, joined by the
     *         separator, or why it cannot be read
     */
    public static String toDisplayString(byte[] cert, String separator, DateFormat df) {
        // Static and independent of the cached CA. A null or malformed array makes parse throw
        // CipherException, which becomes the returned text, e.g. "unreadable certificate (Null
        // certificate)", rather than propagating.
        try {
            X509Certificate x509 = CertificateService.getInstance().parse(cert);
            return x509.getSubjectX500Principal().getName() + separator
                + "issuer " + x509.getIssuerX500Principal().getName() + separator
                + "valid " + df.format(x509.getNotBefore()) + " - " + df.format(x509.getNotAfter());
        } catch (CipherException e) {
            return "unreadable certificate (" + e.getMessage() + ")";
        }
    }
}
