package com.selroria.common.dht;

import com.selroria.common.nodeid.UnifiedID;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test certificates minted with BouncyCastle: a self-signed CA, and node certificates it signs
 * whose CN is the node's 64-hex id, each with its RSA key pair.
 */
public final class TestCertificates {
    /**
     * 86,400,000 ms.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    public final KeyPair keys;
    public final X509Certificate certificate;

    private TestCertificates(KeyPair keys, X509Certificate certificate) {
        this.keys = keys;
        this.certificate = certificate;
    }

    /** A self-signed CA valid for a day. */
    public static TestCertificates ca(String name) throws Exception {
        KeyPair keys = newKeys();
        // Issuer and subject are the same name and it is signed with its own key, so it verifies
        // against itself.
        return new TestCertificates(keys, sign(keys, "CN=" + name, "CN=" + name, keys, DAY));
    }

    /**
     * A node certificate with CN = the id, signed by this CA, valid from an hour ago until
     * notAfterFromNow ms from now (negative: already expired).
     */
    public TestCertificates issue(UnifiedID id, long notAfterFromNow) throws Exception {
        return issue("CN=" + id.toIdString(), notAfterFromNow);
    }

    /** A node certificate for the subject name, signed by this CA, valid as above. */
    public TestCertificates issue(String subject, long notAfterFromNow) throws Exception {
        KeyPair nodeKeys = newKeys();
        // Taking the issuer name from the CA's own subject makes the issuer field match the CA's
        // subject.
        String issuer = certificate.getSubjectX500Principal().getName();
        return new TestCertificates(nodeKeys, sign(keys, issuer, subject, nodeKeys, notAfterFromNow));
    }

    /** The certificate, DER encoded. */
    public byte[] encoded() throws Exception {
        return certificate.getEncoded();
    }

    /** The private key, PKCS#8 encoded. */
    public byte[] privateKey() {
        return keys.getPrivate().getEncoded();
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A new 2048-bit RSA pair on every call, which makes each certificate slow to mint.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate sign(KeyPair issuerKeys, String issuer, String subject, KeyPair subjectKeys,
                                        long notAfterFromNow) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current millisecond, so two certificates minted in the same
        // millisecond share it. The start is DAY / 24, one hour back; notAfterFromNow -60000 ends
        // validity a minute ago.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
            BigInteger.valueOf(now), new Date(now - DAY / 24), new Date(now + notAfterFromNow),
            new X500Name(subject), subjectKeys.getPublic());
        // Signed with the issuer's private key using SHA256withRSA.
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }
}
