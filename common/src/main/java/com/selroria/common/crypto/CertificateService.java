package com.selroria.common.crypto;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reads X.509 certificates and checks SHA256withRSA signatures against their
 * public keys.
 */
public final class CertificateService {

    private static final CertificateService instance = new CertificateService();

    private CertificateService() {
    }

    public static CertificateService getInstance() {
        return instance;
    }

    /**
     * @param cert a DER or PEM X.509 certificate
     */
    public X509Certificate parse(byte[] cert) throws CipherException {
        // Checked here so a null array gives a CipherException rather than a failure inside the
        // stream or factory.
        if (cert == null) {
            throw new CipherException("Null certificate");
        }
        try {
            // The factory accepts both DER and PEM input and reads only the first certificate in
            // the bytes.
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException e) {
            throw new CipherException("Invalid X.509 certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Checks that the signature over the chunks (byte[] each, in order) was
     * made with the certificate's key.
     *
     * @param rejectExpired true if a certificate past its end date is invalid
     * @return whether the signature matches
     * @throws InvalidCertificateException if the certificate is unreadable,
     *         expired (with rejectExpired) or its key unusable
     * @throws IllegalArgumentException if the chunks or the signature are null
     */
    public boolean verify(byte[] cert, List chunks, byte[] signature, boolean rejectExpired)
        throws InvalidCertificateException {
        // A null certificate is not rejected here; parse turns it into an
        // InvalidCertificateException below.
        if (chunks == null || signature == null) {
            throw new IllegalArgumentException("Null signed data or signature");
        }
        X509Certificate x509;
        try {
            x509 = parse(cert);
        } catch (CipherException e) {
            throw new InvalidCertificateException(e.getMessage(), e);
        }
        // Only the end date is checked, so a certificate that is not yet valid is accepted.
        if (rejectExpired && x509.getNotAfter().before(new Date())) {
            throw new InvalidCertificateException("Certificate expired on " + x509.getNotAfter(), null);
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(x509.getPublicKey());
            // Chunks are fed in list order, so the signer must sign the same chunks in the same
            // order. Each element must be a byte[].
            for (Object chunk : chunks) {
                verifier.update((byte[]) chunk);
            }
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new InvalidCertificateException("Unusable certificate key: " + e.getMessage(), e);
        }
    }

    /**
     * The same check over one block of data.
     */
    public boolean verify(byte[] cert, byte[] data, byte[] signature, boolean rejectExpired)
        throws InvalidCertificateException {
        // Null data becomes a null chunk list, which the other overload rejects with
        // IllegalArgumentException.
        return verify(cert, data == null ? null : Collections.singletonList(data), signature, rejectExpired);
    }

    /**
     * @return the certificate's public key, X.509 (SubjectPublicKeyInfo) encoded
     */
    public byte[] publicKeyOf(byte[] cert) throws CipherException {
        return parse(cert).getPublicKey().getEncoded();
    }
}
